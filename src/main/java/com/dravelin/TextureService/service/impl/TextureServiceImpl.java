/*
 * Stores an uploaded image as <userId>.<ext> in a fresh per-user directory under
 * STATIC_PATH/upload. It then drives a chain of external programs over that image. First comes
 * landmark detection on the photo, then texture generation that writes the face and body textures.
 * Landmark detection runs again on the intermediate "_Bef" face texture, and a beauty
 * preprocessing step writes the final face texture. Each step reads files the previous one wrote,
 * so the order cannot change. The returned map carries only the face and body texture file names.
 */
package com.dravelin.TextureService.service.impl;

import com.dravelin.TextureService.service.TextureService;
import com.dravelin.TextureService.utils.ProcessParams;
import com.dravelin.TextureService.utils.TextureUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TextureServiceImpl implements TextureService {

    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public Map<String, Object> getTexture(byte[] data, String userId, String filename) {
        //用户id只能是单个目录名，下面会删除该目录
        userId = FilenameUtils.getName(userId);
        // A userId of "." or ".." would make directory the upload folder or its parent, which
        // deleteDirectory below would remove whole.
        if (".".equals(userId) || "..".equals(userId)) {
            throw new IllegalArgumentException("invalid userId");
        }
        String directory = ProcessParams.STATIC_PATH + "/upload/"
                + userId + "/";
        // The client's base name is dropped and only its extension kept: userId "u1" with
        // "pic.png" gives STATIC_PATH/upload/u1/u1.png. A name without an extension gives "u1."
        // instead.
        filename = directory + userId + FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(filename);
        File imgFile = new File(filename);
        /*写入接收图片,注意这里是filename是接收来的图片*/
        try {
            // Deleting first clears every earlier result for this user; writeByteArrayToFile then
            // recreates the missing parent directory.
            FileUtils.deleteDirectory(new File(directory));
            FileUtils.writeByteArrayToFile(imgFile, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        //形成文件路径
        String land_res_path = FilenameUtils.removeExtension(filename) + "_landmarks.res";

        //计算路径
        String face_texture_resPath = FilenameUtils.removeExtension(filename) + "_" + "face_TextureRes" + FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(filename);
        // For u1.png these become u1_face_TextureRes.png and u1_body_TextureRes.png, which are the
        // output paths handed to the texture program.
        String body_texture_resPath = FilenameUtils.removeExtension(filename) + "_" + "body_TextureRes" + FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(filename);

        //写入landMarks
        List<String> lines = TextureUtils.getStasm(imgFile.getPath(), land_res_path);

        String texture = TextureUtils.getTexture(imgFile.getPath(), TextureUtils.getLandByString(lines), face_texture_resPath, body_texture_resPath);
        log.info("texture:" + texture);

        // Inserts _Bef before the extension, e.g. u1_face_TextureRes_Bef.png. Landmarks are then
        // detected on that file, rewriting the same u1_landmarks.res.
        String face_texture_bef_resPath = FilenameUtils.removeExtension(face_texture_resPath) + "_Bef" + FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(face_texture_resPath);
        lines = TextureUtils.getStasm(face_texture_bef_resPath, land_res_path);

        // Fixed values "5", "5", "1" fill mp, mb and fs and "1" fills isAverage. The output is
        // saved over face_texture_resPath, so the returned HeadTexturePath names the beautified
        // file.
        String beauty = TextureUtils.preBeauty(face_texture_bef_resPath, "5", "5", "1", TextureUtils.getLandByString(lines), "1", face_texture_resPath);

        log.info("Beauty pre:" + beauty);

        Map<String, Object> map = Maps.newHashMap();
        map.put("HeadTexturePath", FilenameUtils.getName(face_texture_resPath));
        map.put("BodyTexturePath", FilenameUtils.getName(body_texture_resPath));
        return map;
    }
}
