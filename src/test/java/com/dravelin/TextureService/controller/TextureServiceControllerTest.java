/*
 * Runs the texture endpoints through MockMvc against the full Spring context and checks both the
 * HTTP answers and the image files left on disk. Requests are built by upload and handleTexture.
 * They are sent either by answer, which returns the response text, or by failure, which returns
 * the exception the handler threw. The test images come from photo. Outputs are looked up under
 * STATIC_PATH/upload/<userId>, so each handleTexture check first uploads a photo into the same
 * user folder within the same test.
 */
package com.dravelin.TextureService.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravelin.TextureService.utils.ProcessParams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class TextureServiceControllerTest {
    /**
     * The refusal text expected for an empty upload on both upload routes.
     */
    private static final String EMPTY = "上传失败，因为文件是空的.";

    @Autowired
    private MockMvc mockMvc;

    @Test
    void testEchoesTheMessage() throws Exception {
        assertEquals("hello", answer(get("/test").param("test", "hello")));
        // The echoed parameter must come back HTML-escaped, so "<b>" is expected as "&lt;b&gt;".
        assertEquals("&lt;b&gt;hi&lt;/b&gt;", answer(get("/test").param("test", "<b>hi</b>")));
    }

    @Test
    void uploadMakesHeadAndBodyTextures() throws Exception {
        // markup in the user's name stays out of the answer's raw text
        String json = answer(upload("<i>uploadTest"));
        assertFalse(json.contains("<"));
        assertTextures(json, "<i>uploadTest", "png");
    }

    @Test
    void uploadFileMakesTexturesFromAPhotoSentAsText() throws Exception {
        // dark pixels keep every byte of a small BMP below 0x80, so it survives as text
        byte[] bmp = photo("bmp");
        for (byte b : bmp) {
            assertTrue(b >= 0);
        }
        // Decoding as US-ASCII loses nothing only because the loop above proved every byte is
        // below 0x80.
        String json = answer(post("/uploadFile").param("file", new String(bmp, StandardCharsets.US_ASCII))
                .param("filename", "photo.bmp").param("userId", "uploadFileTest"));
        assertTextures(json, "uploadFileTest", "bmp");
    }

    @Test
    void handleTextureBeautifiesTheHeadTexture() throws Exception {
        String head = JSON.parseObject(answer(upload("handleTest"))).getString("HeadTexturePath");
        String json = answer(handleTexture(head, "handleTest"));
        // The beautified head texture is expected under the uploaded name with "result_" in front.
        assertEquals("result_" + head, JSON.parseObject(json).getString("HeadTexturePath"));
        File in = userFile("handleTest", head);
        File out = userFile("handleTest", "result_" + head);
        assertNotNull(ImageIO.read(out));
        // Files.mismatch returns -1 only for identical files, so this proves the filter changed
        // the texture's bytes.
        assertNotEquals(-1L, Files.mismatch(in.toPath(), out.toPath()));
        // a texture that isn't there fails, and the landmarks left by the upload are not taken for it
        assertInstanceOf(UncheckedIOException.class, failure(handleTexture("missing.png", "handleTest")));
    }

    @Test
    void emptyPhotoIsRefused() throws Exception {
        assertEquals(EMPTY, answer(multipart("/upload").file(new MockMultipartFile("file", new byte[0]))
                .param("userId", "emptyTest")));
        assertEquals(EMPTY, answer(post("/uploadFile").param("file", "").param("userId", "emptyTest")));
    }

    @Test
    void userIdOutsideTheUploadFolderIsRefused() throws Exception {
        RequestBuilder[] requests = {
                upload(".."), handleTexture("x.png", "..")
        };
        for (RequestBuilder request : requests) {
            assertInstanceOf(IllegalArgumentException.class, failure(request));
            // After each refused request, the folder at STATIC_PATH/STASM_PATH must still exist,
            // so a ".." user id must not have removed anything above the upload folder.
            assertTrue(new File(ProcessParams.STATIC_PATH, ProcessParams.STASM_PATH).exists());
        }
    }

    @Test
    void uploadThatCannotBeProcessedFails() throws Exception {
        MockMultipartFile notes = new MockMultipartFile("file", "notes.png", "image/png", "no photo".getBytes(UTF_8));
        assertInstanceOf(UncheckedIOException.class, failure(multipart("/upload").file(notes).param("userId", "notes")));
        // a name too long for the photo's file: the photo itself cannot be stored
        String userId = "u".repeat(253);
        Throwable e = failure(upload(userId));
        assertInstanceOf(UncheckedIOException.class, e);
        // The failure message must name the photo file that could not be written.
        assertTrue(e.getMessage().contains(userId + ".png"));
    }

    private static RequestBuilder upload(String userId) throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "photo.png", "image/png", photo("png"));
        return multipart("/upload").file(file).param("userId", userId);
    }

    private static RequestBuilder handleTexture(String faceTextureName, String userId) {
        // Fixed values for mp, mb and fs keep the beautify output repeatable across runs.
        return post("/handleTexture").param("mp", "3").param("mb", "4").param("fs", "1")
                .param("faceTextureName", faceTextureName).param("userId", userId);
    }

    private Throwable failure(RequestBuilder request) {
        // MockMvc wraps an exception thrown by a handler in a servlet exception, so getCause
        // yields the handler's own exception for the instance checks.
        return assertThrows(Exception.class, () -> mockMvc.perform(request)).getCause();
    }

    private String answer(RequestBuilder request) throws Exception {
        // Decoding as UTF-8 lets the non-ASCII refusal message compare equal to EMPTY.
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString(UTF_8);
    }

    private void assertTextures(String json, String userId, String extension) throws Exception {
        JSONObject map = JSON.parseObject(json);
        // The names are built from the user id and the upload's extension; for example,
        // "uploadTest" with png gives "uploadTest_face_TextureRes.png".
        assertEquals(userId + "_face_TextureRes." + extension, map.getString("HeadTexturePath"));
        assertEquals(userId + "_body_TextureRes." + extension, map.getString("BodyTexturePath"));
        assertNotNull(map.getString("imageDomain"));
        // ImageIO.read returns null for bytes it cannot decode, so these checks require real
        // images, not just files.
        assertNotNull(ImageIO.read(userFile(userId, map.getString("HeadTexturePath"))));
        assertNotNull(ImageIO.read(userFile(userId, map.getString("BodyTexturePath"))));
    }

    private static File userFile(String userId, String name) {
        return new File(ProcessParams.STATIC_PATH + "/upload/" + userId, name);
    }

    private static byte[] photo(String format) throws Exception {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Each channel is reduced modulo 128, so it stays below 0x80. At x = 15, y = 15
                // the pixel is red 105, green 75 and blue 90.
                img.setRGB(x, y, (x * 7 % 128) << 16 | (y * 5 % 128) << 8 | (x + y) * 3 % 128);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format name chooses the ImageIO writer, so "png" and "bmp" give the two upload types
        // the tests use.
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
