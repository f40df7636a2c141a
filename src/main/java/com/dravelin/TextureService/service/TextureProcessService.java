/*
 * Contract for reprocessing a user's stored face texture into result file names.
 */
package com.dravelin.TextureService.service;

import java.util.Map;

public interface TextureProcessService {
    Map<String, Object> getTextureProcess(String mp, String mb, String userId, String face_texture_name, String fs);
}
