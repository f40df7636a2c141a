/*
 * Builds argument lists for the external image programs named in ProcessParams and runs them
 * through CommandUtils. Executables and shared resources are addressed as STATIC_PATH + "/" + a
 * relative path, while per-request paths come from the caller. getStasm is the only method that
 * reads a file back: it returns the landmark lines. getLandByString joins those lines into one
 * comma-separated argument for getTexture, preBeauty or getRealBeauty. The other methods return
 * the program's console output, getWeight after converting it from space-separated to
 * comma-separated values.
 */
package com.dravelin.TextureService.utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureUtils {
	private  static Logger logger = LoggerFactory.getLogger(TextureUtils.class);
	/**
	 * 得到stasm处理结果
	 * @param imgPath
	 * @param land_path
	 * @return
	 */
	public static List<String> getStasm(String imgPath, String land_path) {
		/*获取路径*/
	    String[] commands = new String[]{
				ProcessParams.STATIC_PATH + "/" +  ProcessParams.STASM_PATH,
				imgPath,
				land_path,
				ProcessParams.STATIC_PATH  + "/" + ProcessParams.DATA_PATH
		};

		/*删除旧结果，下面只读取本次写入的文件*/
		FileUtils.deleteQuietly(new File(land_path));
	    /*提交计算*/
		List<String> lines = CommandUtils.executeCommands(commands);
		// These lines are only the program's console output and are logged; the result is taken
		// from the file below.
		logger.info("Stasm:" + lines.toString());
		/*通过land_path读取文件*/
		try {
			// Because the old file was deleted first, a run that writes no landmarks makes this
			// throw, wrapped as UncheckedIOException, instead of returning stale data.
			lines  = FileUtils.readLines(new File(land_path), Charsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}

	/**
	 * 根据stasm拼接landMarks
	 * @param lines
	 * @param count
	 * @return
	 */
	public static String getLandByString(List<String> lines, int count) {
	    return StringUtils.join(lines.subList(0, count * 2), ",");
	}
	
	public static String getLandByString(List<String> lines) {
	    // ["1", "2", "3"] becomes "1,2,3"; an empty list gives an empty string.
	    return StringUtils.join(lines, ",");
	}
	
	/**
	 * 开始得到纹理的参数
	 * @param photoPath
	 * @param landmarks
	 * @return
	 */
	public static String getTexture(String photoPath, String landmarks, String face_texture_res, String body_texture_res) {
		// Arguments are positional: photo, landmarks, face output, template image, shade, w, conf
		// file, body template, body output.
		List<String> commands = Lists.newArrayList();
		commands.add(ProcessParams.STATIC_PATH + "/" +  ProcessParams.NormalMain_Path);
		commands.add(photoPath);
		commands.add(landmarks);
		commands.add(face_texture_res);
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.TEXTURE_PATH);
		// Numbers are passed as their string forms, e.g. shade 70 becomes "70" and w 0.5 becomes
		// "0.5".
		commands.add(String.valueOf(ProcessParams.shade));
		commands.add(String.valueOf(ProcessParams.w));
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.COF_MIDRES_PATH+"aft_land.conf");
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.BODY_TEXTURE_PATH);
		commands.add(body_texture_res);
		
		String body = CommandUtils.executeCommands(commands);
		logger.info("texture:" + body);
		
		return body;
	}
	
	/**
	 * 根据landMarks计算各模型的权重
	 * @param landmarks
	 * @return
	 */
	public static String getWeight(String landmarks) {
		List<String> commands = Lists.newArrayList();
		commands.add(ProcessParams.STATIC_PATH + "/" + ProcessParams.WEIGHT_PATH);
		commands.add(String.valueOf(WeightParams.objCount));
		commands.add(String.valueOf(WeightParams.posCount));
		commands.addAll(Arrays.asList(WeightParams.modelParams));
		commands.add(landmarks);
		
		String lines = CommandUtils.executeCommands(commands);
		// Output " 0.2 0.8\n" trims and splits to ["0.2", "0.8"] and is returned as "0.2,0.8". Two
		// spaces in a row would leave an empty entry, giving "0.2,,0.8".
		String[] weights = lines.trim().split(" ");

		logger.info("weights:" + lines);
		return StringUtils.join(weights, ",");
	}
	
	/**
	 * 根据权重得到平均网格
	 * @param weights
	 * @param ObjResPath
	 * @return
	 */
	public static String getAverageMesh(String weights, String ObjResPath) {
		List<String> commands = Lists.newArrayList();
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.AVERAGE_MESH_PATH);
		commands.add(weights);
		// The mesh file names go as one comma-separated argument, followed by the output path and
		// the directory of precomputed objects.
		commands.add(ProcessParams.PER_MESH_NAMES);
		commands.add(ObjResPath);
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.OBJ_PRE_RES);
		
		String body = CommandUtils.executeCommands(commands);
		logger.info("AverageMesh:" + body);

		return body;
	}
	/**
	 *  贴图美化的预处理
	 * @param resPath
	 * @param mp
	 * @param mb
	 * @param fs
	 * @param land
	 * @param isAverage
	 * @param savePath
	 * @return
	 */
	public static String preBeauty (String resPath, String mp, String mb, String fs,
									String land, String isAverage, String savePath) {
		// Order: image, mp, mb, landmarks, isAverage, save path, Beauty_Shade (120.0 becomes
		// "120.0"), then fs last.
		List<String> commands = Lists.newArrayList();
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.BEAUTY_PATH);
		commands.add(resPath);
		commands.add(mp);
		commands.add(mb);
		commands.add(land);
		commands.add(isAverage);
		commands.add(savePath);
		commands.add(String.valueOf(ProcessParams.Beauty_Shade));
		commands.add(fs);
		
		String body = CommandUtils.executeCommands(commands);
		logger.info("preBeauty:" + body);
		return body;
	}

	/**
	 * 贴图美化，结果保存到savePath
	 * @param resPath
	 * @param mp
	 * @param mb
	 * @param fs
	 * @param land
	 * @param savePath
	 * @return
	 */
	public static String getRealBeauty(String resPath, String mp, String mb, String fs,
									String land, String savePath) {
		List<String> commands = Lists.newArrayList();
		commands.add(ProcessParams.STATIC_PATH  + "/" + ProcessParams.REAL_BEAUTY_PATH);
		commands.add(resPath);
		// resPath is passed twice before savePath, and mb comes before mp here, the reverse of
		// preBeauty's order.
		commands.add(resPath);
		commands.add(savePath);
		commands.add(mb);
		commands.add(mp);

		String body = CommandUtils.executeCommands(commands);
		logger.info("realBeauty:" + body);
		return body;
	}
}
