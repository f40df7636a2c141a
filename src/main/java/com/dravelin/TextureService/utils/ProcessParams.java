/*
 * Holds static settings shared by TextureUtils: numeric values passed to the external programs,
 * and the locations of executables and resources, mostly relative to STATIC_PATH. As a Spring
 * component, its init fills STATIC_PATH from the upload.path property after injection. Before
 * that, STATIC_PATH is null and any path built from it would start with "null".
 */
package com.dravelin.TextureService.utils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ProcessParams {
    /**
     * Passed by TextureUtils.getTexture as the shade argument, e.g. "70".
     */
    public static int shade = 70;
    //w, w_ 面部程度
    public static double w = 0.5, w_ = 0.5;
    //beauty shade
    public static double Beauty_Shade = 120.;
    //路径
    public static String STATIC_PATH;
    public static String AVERAGE_MESH_PATH = "exe_resource/average/averageMesh.exe";
    /**
     * Sent as a single comma-separated argument to the average-mesh program.
     */
    public static String PER_MESH_NAMES = "face_chang.obj,face_edan.obj,face_fang.obj,face_li.obj,face_lingxing.obj,face_xin.obj,face_yuan.obj";
    public static String OBJ_PRE_RES = "obj_resource/objPreRes/";
    public static String BEAUTY_PATH = "exe_resource/texture/beauty.exe";
    /**
     * This one starts with "/", so STATIC_PATH + "/" + it yields a doubled separator.
     */
    public static String REAL_BEAUTY_PATH = "/exe_resource/texture/FaceDelayModeling/FaceDelayModeling.exe";
    public static String NormalMain_Path = "exe_resource/texture/texture.exe";
    public static String STASM_PATH = "exe_resource/minimalProcess/minimal.exe";
    public static String DATA_PATH = "exe_resource/data";
    public static String WEIGHT_PATH = "exe_resource/weight/bin/MorphingCpp.exe";
    public static String EXAMPLE_IMG_PATH = "obj_resource/face01.bmp";
    public static String BODY_TEXTURE_PATH = "obj_resource/model_c.jpg";
    public static String COF_MIDRES_PATH = "conf_midres/";
    public static String TEXTURE_PATH = "obj_resource/face02.bmp";
    public static String WEIGHT_IMG_PATH = "obj_resource/face02_o.bmp";

    @Autowired
    private Environment environment;

    @PostConstruct
    public void init() {
        // getProperty returns null when upload.path is not configured.
        STATIC_PATH =  environment.getProperty("upload.path");
    }
}
