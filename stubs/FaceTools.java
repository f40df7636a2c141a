// Stand-in for the service's native face tools, which cannot be had here: the face-landmark finder
// (exe_resource/minimalProcess/minimal.exe), the texture maker (exe_resource/texture/texture.exe) and
// the two beauty filters (exe_resource/texture/beauty.exe and
// exe_resource/texture/FaceDelayModeling/FaceDelayModeling.exe). Each of those is a shell script that
// runs this file as `java FaceTools.java TOOL ARGS...`, with the arguments TextureUtils passes.
// Plain pixel work with javax.imageio; a deployment points upload.path at the folder with the real tools.
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class FaceTools {
    // a mean face shape, x then y relative to the image's width and height: forehead, brows, eyes,
    // nose bridge and tip, cheeks, mouth corners and centre, chin
    static final double[] MEAN_FACE = {
            0.50, 0.22, 0.30, 0.36, 0.70, 0.36, 0.34, 0.44, 0.66, 0.44, 0.50, 0.46, 0.50, 0.58,
            0.22, 0.52, 0.78, 0.52, 0.38, 0.70, 0.62, 0.70, 0.50, 0.73, 0.50, 0.88
    };

    public static void main(String[] args) throws IOException {
        String[] a = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "landmarks": // IMAGE LANDMARKS_OUT DATA_DIR
                landmarks(read(a[0]), a[1]);
                break;
            case "texture": // PHOTO LANDMARKS FACE_OUT FACE_TEMPLATE SHADE W CONF BODY_TEMPLATE BODY_OUT
                texture(read(a[0]), a[1], a[2], read(a[3]), Double.parseDouble(a[5]), read(a[7]), a[8]);
                break;
            case "beauty": // IN MP MB LANDMARKS IS_AVERAGE OUT SHADE FS
                write(beauty(read(a[0]), a[1], a[2]), a[5]);
                break;
            case "realBeauty": // IN REF OUT MB MP
                read(a[1]); // the reference texture, which the real filter reads; the stand-in ignores its pixels
                write(beauty(read(a[0]), a[4], a[3]), a[2]);
                break;
            default:
                fail("unknown tool " + args[0]);
        }
    }

    static void landmarks(BufferedImage img, String out) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < MEAN_FACE.length; i++) {
            lines.add(String.valueOf(Math.round(MEAN_FACE[i] * (i % 2 == 0 ? img.getWidth() : img.getHeight()))));
        }
        Files.write(Paths.get(out), lines);
        System.out.println("landmarks: " + lines.size() / 2 + " points written to " + out);
    }

    // the face is the photo inside the landmarks' bounding box, scaled to the template and mixed with it
    // by weight w; the body is the body template tinted with the face's mean colour
    static void texture(BufferedImage photo, String landmarks, String faceOut, BufferedImage template,
                        double w, BufferedImage body, String bodyOut) throws IOException {
        String[] v = landmarks.split(",");
        int x0 = photo.getWidth() - 1, y0 = photo.getHeight() - 1, x1 = 0, y1 = 0;
        for (int i = 0; i + 1 < v.length; i += 2) {
            int x = clamp((int) Double.parseDouble(v[i].trim()), photo.getWidth() - 1);
            int y = clamp((int) Double.parseDouble(v[i + 1].trim()), photo.getHeight() - 1);
            x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
        }
        if (x1 < x0 || y1 < y0) fail("no landmarks in " + landmarks);
        long[] sum = new long[3];
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int p = photo.getRGB(x, y);
                for (int c = 0; c < 3; c++) sum[c] += channel(p, c);
            }
        }
        int n = (x1 - x0 + 1) * (y1 - y0 + 1);
        BufferedImage face = rgb(template);
        for (int y = 0; y < face.getHeight(); y++) {
            for (int x = 0; x < face.getWidth(); x++) {
                int p = photo.getRGB(x0 + x * (x1 - x0 + 1) / face.getWidth(), y0 + y * (y1 - y0 + 1) / face.getHeight());
                int q = face.getRGB(x, y), m = 0;
                for (int c = 0; c < 3; c++) {
                    m |= (int) Math.round(w * channel(p, c) + (1 - w) * channel(q, c)) << (16 - 8 * c);
                }
                face.setRGB(x, y, m);
            }
        }
        BufferedImage tinted = rgb(body);
        for (int y = 0; y < tinted.getHeight(); y++) {
            for (int x = 0; x < tinted.getWidth(); x++) {
                int q = tinted.getRGB(x, y), m = 0;
                for (int c = 0; c < 3; c++) {
                    m |= (int) (channel(q, c) * sum[c] / n / 255) << (16 - 8 * c);
                }
                tinted.setRGB(x, y, m);
            }
        }
        int dot = faceOut.lastIndexOf('.');
        write(face, faceOut.substring(0, dot) + "_Bef" + faceOut.substring(dot));
        write(tinted, bodyOut);
    }

    // smoothing (a box blur of radius mp) and brightening (3 levels a step of mb)
    static BufferedImage beauty(BufferedImage img, String mp, String mb) {
        int r = (int) Math.round(Double.parseDouble(mp));
        int bright = (int) Math.round(3 * Double.parseDouble(mb));
        return blur(blur(rgb(img), r, 1, 0, 0), r, 0, 1, bright);
    }

    static BufferedImage blur(BufferedImage in, int r, int dx, int dy, int bright) {
        int w = in.getWidth(), h = in.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[3];
                int n = 0;
                for (int d = -r; d <= r; d++) {
                    int xx = x + d * dx, yy = y + d * dy;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    int p = in.getRGB(xx, yy);
                    for (int c = 0; c < 3; c++) sum[c] += channel(p, c);
                    n++;
                }
                int m = 0;
                for (int c = 0; c < 3; c++) m |= clamp(sum[c] / n + bright, 255) << (16 - 8 * c);
                out.setRGB(x, y, m);
            }
        }
        return out;
    }

    // red, green or blue (c = 0, 1, 2) of an RGB pixel
    static int channel(int p, int c) {
        return p >> (16 - 8 * c) & 255;
    }

    static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    // a copy without alpha, which the JPEG and BMP writers refuse
    static BufferedImage rgb(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img, 0, 0, null);
        return out;
    }

    static BufferedImage read(String path) {
        BufferedImage img = null;
        try {
            img = ImageIO.read(new File(path));
        } catch (IOException e) {
            // said below
        }
        if (img == null) fail("cannot read image " + path);
        return img;
    }

    static void write(BufferedImage img, String path) throws IOException {
        String format = path.substring(path.lastIndexOf('.') + 1);
        if (!ImageIO.write(img, format, new File(path))) fail("cannot write " + format + " image " + path);
        System.out.println("wrote " + path);
    }

    static void fail(String message) {
        System.out.println(message);
        System.exit(1);
    }
}
