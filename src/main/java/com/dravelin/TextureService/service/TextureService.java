/*
 * Contract for turning uploaded image bytes into generated texture file names.
 */
package com.dravelin.TextureService.service;

import java.util.Map;

public interface TextureService {
    Map<String, Object> getTexture(byte[] data, String userId,  String filename);
}
