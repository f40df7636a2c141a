/*
 * Exposes HTTP endpoints that take a face image, either as a multipart file part or as a plain
 * string parameter, and hand its bytes to TextureService. A third endpoint runs
 * TextureProcessService on a texture already stored for the user, using the caller's mp, mb and fs
 * values. Each endpoint adds the configured imageDomain to the result map. It then serializes the
 * map twice: once for the log, and once with BrowserSecure for the response body. Empty input gets
 * a plain-text message instead of JSON.
 */
package com.dravelin.TextureService.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dravelin.TextureService.service.TextureProcessService;
import com.dravelin.TextureService.service.TextureService;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@RestController
public class TextureServiceController {
    @Autowired
    private TextureService textureService;
    @Autowired
    private TextureProcessService textureProcessService;

    /**
     * Injected from the imageDomain property and added to every JSON result, since the maps
     * themselves carry only bare file names.
     */
    @Value("${imageDomain}")
    private String imageDomain;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The headers condition makes this mapping match only requests whose content-type is
     * multipart.
     */
    @RequestMapping(value="/upload", headers = "content-type=multipart/*")
    public String handleFileUpload(@RequestParam(value = "file", required = false) MultipartFile file,
                                   String userId
    ) {
        // file is null when no part named "file" was sent (required = false), and an empty part is
        // rejected the same way.
        if (file != null && !file.isEmpty()) {
            try {
                /*
                注意file.getbytes()表示得到文件的大字节数组，以后进行对传入的文件进行操作就靠它了
                 */

                Map<String, Object> map = textureService.getTexture(file.getBytes(), userId, file.getOriginalFilename());
                map.put("imageDomain", imageDomain);
                log.info("返回json:" + JSON.toJSONString(map));
                return JSON.toJSONString(map, SerializerFeature.BrowserSecure);
            } catch (IOException e) {
                e.printStackTrace();
                return "上传失败，因为文件是空的.";
            }
        } else {
            return "上传失败，因为文件是空的.";
        }
    }

    @RequestMapping("/uploadFile")
    public String handleFileUpload(
            @RequestParam(value = "file") String file,
            String filename,
            String userId
    ){
        // getBytes() here encodes the string with the platform default charset.
        if (file.length() != 0) {
            Map<String, Object> map = textureService.getTexture(file.getBytes(), userId, filename);
            map.put("imageDomain", imageDomain);
            log.info("返回json:" +  JSON.toJSONString(map));
            return  JSON.toJSONString(map, SerializerFeature.BrowserSecure);
        } else {
            return "上传失败，因为文件是空的.";
        }
    }

    @RequestMapping("/handleTexture")
    public String handleTexture(
            String mp, String mb, String faceTextureName, String fs, String userId
    ){
        Map<String, Object> map = textureProcessService.getTextureProcess(mp, mb, userId, faceTextureName, fs);
        map.put("imageDomain", imageDomain);
        log.info("返回json:" + JSON.toJSONString(map));
        return JSON.toJSONString(map, SerializerFeature.BrowserSecure);
    }

    @RequestMapping("/test")
    public String test(@RequestParam("test") String message){
        // The parameter is returned with HTML-special characters escaped.
        return HtmlUtils.htmlEscape(message);
    }
}
