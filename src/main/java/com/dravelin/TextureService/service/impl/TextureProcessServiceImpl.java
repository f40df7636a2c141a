/*
 * Reruns landmark detection on a texture already stored in the user's upload directory. It then
 * runs the real-beauty program on that texture with the caller's mp, mb and fs, writing
 * result_<name> next to the source. It depends on ProcessParams.STATIC_PATH having been set, and
 * on TextureUtils to launch the external programs. The returned map holds only the result file
 * name, which the controller pairs with imageDomain.
 */
package com.dravelin.TextureService.service.impl;

import com.dravelin.TextureService.service.TextureProcessService;
import com.dravelin.TextureService.utils.ProcessParams;
import com.dravelin.TextureService.utils.TextureUtils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TextureProcessServiceImpl implements TextureProcessService {
    private static Logger log = LoggerFactory.getLogger(TextureProcessServiceImpl.class);
    @Override
    public Map<String, Object> getTextureProcess(String mp, String mb, String userId, String face_texture_name, String fs) {
        log.info("TextureProcess");
        //用户id只能是单个目录名
        userId = FilenameUtils.getName(userId);
        // getName keeps only the last path segment, so "a/../b" becomes "b". "." and ".." survive
        // that step and would resolve to the upload folder or its parent, so they are rejected.
        if (".".equals(userId) || "..".equals(userId)) {
            throw new IllegalArgumentException("invalid userId");
        }
        System.out.println("mp value = " + mp);
        System.out.println("mb value = " + mb);
        System.out.println("fs value = " + fs);
        System.out.println("parent path = " + ProcessParams.STATIC_PATH);
        //得到纹理路径
        String face_texture_Path = ProcessParams.STATIC_PATH + "/upload/" + userId + "/" + FilenameUtils.getName(face_texture_name);
        System.out.println("texture path = " + face_texture_Path);
        /*得到Stasm结果*/
        String land_res_path = ProcessParams.STATIC_PATH + "/upload/" + userId + "/" + userId + "_landmarks.res";
        // The landmarks file is per user, so this overwrites the one written earlier by
        // TextureServiceImpl.
        List<String> lines = TextureUtils.getStasm(face_texture_Path, land_res_path);
        String land = TextureUtils.getLandByString(lines);

        //处理结果存储路径
        String out_face_texture_resPath = ProcessParams.STATIC_PATH + "/upload/"+userId+"/result_" + FilenameUtils.getName(face_texture_name);
        // rb is the program's console output; only the file written to out_face_texture_resPath
        // matters to the caller.
        String rb = TextureUtils.getRealBeauty(face_texture_Path, mp, mb, fs, land, out_face_texture_resPath);
        System.out.println(rb);
        Map<String, Object> map = Maps.newHashMap();
        // Only the bare name is returned, e.g. result_u1.png, never the server path.
        map.put("HeadTexturePath", FilenameUtils.getName(out_face_texture_resPath));

        return map;
    }
}
