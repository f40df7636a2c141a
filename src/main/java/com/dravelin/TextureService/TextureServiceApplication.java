/*
 * Starts the Spring Boot application; component scanning and auto-configuration begin at this
 * class's package.
 */
package com.dravelin.TextureService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TextureServiceApplication {
    public static void main(String[] args) {
        SpringApplication.run(TextureServiceApplication.class, args);
    }
}
