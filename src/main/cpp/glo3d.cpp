// libglo3d: the native image routines declared in com.selvefen.glo3d.utils.ImageProcessing, on OpenCV.
// Each routine reads image files, does its work and writes the result; int results are 0 on success
// and -1 on failure (the Java wrappers discard them), except where noted.
//
// The parameter names come from the Java declarations; where the app's callers put other values in a
// slot (a pixel budget in flip_mode, an extension in dst_path...), the comment says what the slot holds.
// An orientation is either a clockwise rotation in degrees (0, 90, 180, 270) or an EXIF orientation
// code (1..8, 1 meaning "as stored").
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/videoio.hpp>

#include <algorithm>
#include <cmath>
#include <fstream>
#include <functional>
#include <string>
#include <vector>

using namespace cv;
using std::string;

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_selvefen_glo3d_utils_ImageProcessing_##name

namespace {

string str(JNIEnv* env, jstring s) {
    if (!s) return {};
    const char* c = env->GetStringUTFChars(s, nullptr);
    string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

// OpenCV reports errors by exceptions, which must not cross into the JVM.
jint guard(const std::function<jint()>& f) {
    try { return f(); } catch (const std::exception&) { return -1; }
}

bool mayHaveAlpha(const string& p) {
    string e = p.substr(p.find_last_of('.') + 1);
    std::transform(e.begin(), e.end(), e.begin(), ::tolower);
    return e == "png" || e == "webp";
}

// 8-bit BGR, or BGRA for PNG/WebP with alpha; JPEGs come upright (their EXIF orientation applied).
Mat readImage(const string& p) {
    Mat m = imread(p, mayHaveAlpha(p) ? IMREAD_UNCHANGED : IMREAD_COLOR);
    if (m.empty()) return m;
    if (m.depth() != CV_8U) m.convertTo(m, CV_8U, m.depth() == CV_16U ? 1 / 257.0 : 1);
    if (m.channels() == 1) cvtColor(m, m, COLOR_GRAY2BGR);
    return m;
}

// Camera frames whose orientation the caller passes: the stored pixels, EXIF tag ignored.
Mat readRaw(const string& p) { return imread(p, IMREAD_COLOR | IMREAD_IGNORE_ORIENTATION); }

jint writeImage(const string& p, const Mat& m, int quality = 95) {
    if (quality < 1 || quality > 100) quality = 95;
    return imwrite(p, m, {IMWRITE_JPEG_QUALITY, quality, IMWRITE_WEBP_QUALITY, quality}) ? 0 : -1;
}

void orient(Mat& m, int o) {
    Mat r;
    switch (o) {
        case 2: flip(m, r, 1); break;
        case 4: flip(m, r, 0); break;
        case 5: transpose(m, r); break;
        case 7: transpose(m, r); flip(r, r, -1); break;
        case 3: o = 180; break;
        case 6: o = 90; break;
        case 8: o = 270; break;
    }
    if (r.empty()) {
        switch (((o % 360) + 360) % 360) {
            case 90: rotate(m, r, ROTATE_90_CLOCKWISE); break;
            case 180: rotate(m, r, ROTATE_180); break;
            case 270: rotate(m, r, ROTATE_90_COUNTERCLOCKWISE); break;
            default: return;
        }
    }
    m = r;
}

// Rotates by deg (counter-clockwise) about the centre, enlarged just enough to leave no empty corners.
void straighten(Mat& m, double deg) {
    if (std::fmod(deg, 360.0) == 0) return;
    double a = deg * CV_PI / 180, c = std::abs(std::cos(a)), s = std::abs(std::sin(a)), w = m.cols, h = m.rows;
    double k = std::max((w * c + h * s) / w, (w * s + h * c) / h);
    warpAffine(m, m, getRotationMatrix2D(Point2f(w / 2, h / 2), deg, k), m.size(), INTER_LINEAR, BORDER_REPLICATE);
}

// Centre crop to long side : short side = ratio (either way round), keeping the image's own orientation.
void cropAspect(Mat& m, double ratio) {
    if (ratio <= 0) return;
    if (ratio < 1) ratio = 1 / ratio;
    int w = m.cols, h = m.rows;
    if (w >= h) { if (w > h * ratio) w = cvRound(h * ratio); else h = cvRound(w / ratio); }
    else { if (h > w * ratio) h = cvRound(w * ratio); else w = cvRound(h / ratio); }
    m = m(Rect((m.cols - w) / 2, (m.rows - h) / 2, w, h)).clone();
}

// Scales to about `pixels` pixels (width × height), keeping the aspect ratio.
void scaleTo(Mat& m, double pixels) {
    double s = std::sqrt(pixels / m.total());
    Size sz(std::max(1, int(m.cols * s)), std::max(1, int(m.rows * s)));
    if (sz != m.size()) resize(m, m, sz, 0, 0, s < 1 ? INTER_AREA : INTER_CUBIC);
}

// Shrinks to at most maxPixels pixels; 0 or less means no limit.
void limitPixels(Mat& m, long long maxPixels) {
    if (maxPixels > 0 && (long long) m.total() > maxPixels) scaleTo(m, (double) maxPixels);
}

// ---- colour operations on float BGR images (0..255, not yet clamped) ----

Mat gray3(const Mat& f) {
    Mat g, g3;
    cvtColor(f, g, COLOR_BGR2GRAY);
    cvtColor(g, g3, COLOR_GRAY2BGR);
    return g3;
}
void brighten(Mat& f, double b) { f *= b; }
void contrast(Mat& f, double c) { f = (f - Scalar::all(128)) * c + Scalar::all(128); }
void saturate(Mat& f, double s) { addWeighted(gray3(f), 1 - s, f, s, 0, f); }
void shift(Mat& f, double b, double g, double r) { f += Scalar(b, g, r); }
void tint(Mat& f, Scalar bgr, double a) { f = f * (1 - a) + bgr * a; }
void sepia(Mat& f, double a) {
    Mat t;
    transform(f, t, Matx33f(0.131f, 0.534f, 0.272f, 0.168f, 0.686f, 0.349f, 0.189f, 0.769f, 0.393f));
    addWeighted(f, 1 - a, t, a, 0, f);
}
void hueRotate(Mat& f, double deg) {
    Mat hsv, ch[3];
    cvtColor(f / 255, hsv, COLOR_BGR2HSV);  // float: H in 0..360
    split(hsv, ch);
    ch[0] += deg;
    for (float& h : Mat_<float>(ch[0])) h = std::fmod(std::fmod(h, 360.f) + 360.f, 360.f);
    merge(ch, 3, hsv);
    cvtColor(hsv, f, COLOR_HSV2BGR);
    f *= 255;
}
// Darkens towards the corners by up to `s`.
void vignette(Mat& f, double s) {
    Mat_<float> k(f.size());
    double cx = f.cols / 2.0, cy = f.rows / 2.0;
    for (int y = 0; y < f.rows; y++)
        for (int x = 0; x < f.cols; x++) {
            double dx = (x - cx) / cx, dy = (y - cy) / cy;
            k(y, x) = float(1 - s * (dx * dx + dy * dy) / 2);
        }
    Mat k3;
    cvtColor(k, k3, COLOR_GRAY2BGR);
    multiply(f, k3, f);
}

// Reads src, runs fx on its colour (alpha kept aside), blends the result with the original by amount
// (1 = full effect) and writes dst.
jint applyFile(JNIEnv* env, jstring src, jstring dst, double amount, const std::function<void(Mat&)>& fx) {
    string s = str(env, src), d = str(env, dst);
    return guard([&] {
        Mat m = readImage(s), alpha, f, out;
        if (m.empty()) return -1;
        if (m.channels() == 4) {
            extractChannel(m, alpha, 3);
            cvtColor(m, m, COLOR_BGRA2BGR);
        }
        m.convertTo(f, CV_32F);
        out = f.clone();
        fx(out);
        if (amount != 1) addWeighted(f, 1 - amount, out, amount, 0, out);
        out.convertTo(m, CV_8U);
        if (!alpha.empty()) {
            cvtColor(m, m, COLOR_BGR2BGRA);
            insertChannel(alpha, m, 3);
        }
        return writeImage(d, m);
    });
}

}  // namespace

// ---- geometry ----

// Crop box (crop_x, crop_y, width, height) in the stored (unrotated) frame, measured in a view whose width
// (flip_mode; callers pass the preview's width) spans the frame's short side; flip_mode <= 0 means the box
// is in image pixels, and a box without width or height keeps the whole frame. Then rotate_deg (an
// orientation) turns the crop upright. angle is not used (callers repeat the box height there).
JNI(jint, cropRotate)(JNIEnv* env, jobject, jstring src_path, jstring dst_path, jint rotate_deg, jint flip_mode,
                      jint crop_x, jint crop_y, jint width, jint height, jint) {
    string s = str(env, src_path), d = str(env, dst_path);
    return guard([&] {
        Mat m = readRaw(s);
        if (m.empty()) return -1;
        if (width > 0 && height > 0) {
            double k = flip_mode > 0 ? std::min(m.cols, m.rows) / double(flip_mode) : 1;
            Rect box = Rect(cvRound(crop_x * k), cvRound(crop_y * k), cvRound(width * k), cvRound(height * k))
                       & Rect(0, 0, m.cols, m.rows);
            if (box.empty()) return -1;
            m = m(box).clone();
        }
        orient(m, rotate_deg);
        return writeImage(d, m);
    });
}

// Turns the frame upright (rotate_deg), centre-crops it to the aspect ratio image_i_scale (<= 0: no crop)
// and shrinks it to at most flip_mode pixels (callers pass a pixel budget, 0 for none).
JNI(jint, cropRotate2)(JNIEnv* env, jobject, jstring src_path, jstring dst_path, jint rotate_deg, jint flip_mode,
                       jfloat image_i_scale) {
    string s = str(env, src_path), d = str(env, dst_path);
    return guard([&] {
        Mat m = readRaw(s);
        if (m.empty()) return -1;
        orient(m, rotate_deg);
        cropAspect(m, image_i_scale);
        limitPixels(m, flip_mode);
        return writeImage(d, m);
    });
}

// As cropRotate2, plus a tilt correction. Callers pass: rotate_deg = the device tilt in degrees (the frame
// is turned by it, counter-clockwise, and enlarged to fill), flip_mode = the orientation, angle = the pixel
// budget, image_i_scale = the aspect ratio.
JNI(jint, rotateAdjust)(JNIEnv* env, jobject, jstring src_path, jstring dst_path, jint rotate_deg, jint flip_mode,
                        jint angle, jfloat image_i_scale) {
    string s = str(env, src_path), d = str(env, dst_path);
    return guard([&] {
        Mat m = readRaw(s);
        if (m.empty()) return -1;
        orient(m, flip_mode);
        straighten(m, rotate_deg);
        cropAspect(m, image_i_scale);
        limitPixels(m, angle);
        return writeImage(d, m);
    });
}

// Turns the frame upright (rotate_deg) and shrinks it to at most flip_mode pixels (callers pass a budget).
JNI(jint, resizeRotate)(JNIEnv* env, jobject, jstring src_path, jstring dst_path, jint rotate_deg, jint flip_mode) {
    string s = str(env, src_path), d = str(env, dst_path);
    return guard([&] {
        Mat m = readRaw(s);
        if (m.empty()) return -1;
        orient(m, rotate_deg);
        limitPixels(m, flip_mode);
        return writeImage(d, m);
    });
}

// Preview copy of a captured frame: reads src_dir/orig + ext and writes src_dir2/src + ext, where the
// dst_path slot holds the extension. rotate_deg and then flip_mode are orientations applied in turn
// (callers pass 1 and the capture orientation); image_i_scale in (0, 1) keeps only that top share of the
// height (what the shrunk preview showed); ypos is the pixel budget.
JNI(jint, cameraImageToGloImage)(JNIEnv* env, jobject, jstring src_dir, jstring orig, jstring src_dir2, jstring src,
                                 jstring dst_path, jint rotate_deg, jint flip_mode, jint ypos, jfloat image_i_scale) {
    string ext = str(env, dst_path);
    string in = str(env, src_dir) + "/" + str(env, orig) + ext, out = str(env, src_dir2) + "/" + str(env, src) + ext;
    return guard([&] {
        Mat m = readRaw(in);
        if (m.empty()) return -1;
        orient(m, rotate_deg);
        orient(m, flip_mode);
        if (image_i_scale > 0 && image_i_scale < 1)
            m = m(Rect(0, 0, m.cols, std::max(1, cvRound(m.rows * image_i_scale)))).clone();
        limitPixels(m, ypos);
        return writeImage(out, m);
    });
}

// Blended preview of a spin: frames src_dir/src_<i> + ext, one every sy degrees of the sx frames (sx frames
// make 360 degrees; sy = 90 takes 4), each weighted by alpha, normalised by the total weight, written to
// over_dir/over + ext. The dst_path slot holds the extension.
JNI(jint, overlay)(JNIEnv* env, jobject, jstring src_dir, jstring src, jstring over_dir, jstring over,
                   jstring dst_path, jint sx, jint sy, jfloat alpha) {
    string ext = str(env, dst_path), base = str(env, src_dir) + "/" + str(env, src) + "_";
    string out = str(env, over_dir) + "/" + str(env, over) + ext;
    return guard([&] {
        if (alpha <= 0) return -1;
        int n = sy > 0 && sy < 360 ? 360 / sy : 1;
        Mat acc, f;
        double weight = 0;
        for (int j = 0; j < n; j++) {
            Mat m = imread(base + std::to_string((long long) j * sy * std::max(sx, 1) / 360) + ext, IMREAD_COLOR);
            if (m.empty()) continue;
            if (acc.empty()) acc = Mat::zeros(m.size(), CV_32FC3);
            else if (m.size() != acc.size()) resize(m, m, acc.size(), 0, 0, INTER_AREA);
            m.convertTo(f, CV_32F);
            acc += f * alpha;
            weight += alpha;
        }
        if (acc.empty()) return -1;
        acc.convertTo(f, CV_8U, 1 / weight);
        return writeImage(out, f);
    });
}

// src_dir/src_base[_i] + ext -> dst_dir/dst_base[_i] + ext2 for i in 0..rez_num-1 (no "_i" when rez_num is
// 1), scaled to `resolution` pixels (width × height) keeping the aspect ratio; with letterbox, fitted
// into a sqrt(resolution) square and padded to it with black (transparent for alpha images). base_res
// carries the JPEG/WebP quality (callers pass the upload quality). -1 if any file failed.
JNI(jint, resize)(JNIEnv* env, jobject, jstring src_dir, jstring src_base, jstring ext, jstring dst_dir,
                  jstring dst_base, jstring ext2, jint rez_num, jint resolution, jint base_res, jboolean letterbox) {
    string in = str(env, src_dir) + "/" + str(env, src_base), out = str(env, dst_dir) + "/" + str(env, dst_base);
    string e1 = str(env, ext), e2 = str(env, ext2);
    jint rc = 0;
    for (int i = 0; i < rez_num; i++) {
        string suffix = rez_num == 1 ? "" : "_" + std::to_string(i);
        if (guard([&] {
                Mat m = readImage(in + suffix + e1);
                if (m.empty() || resolution <= 0) return -1;
                if (letterbox) {
                    int side = std::max(1, int(std::sqrt((double) resolution)));
                    double s = std::min(side / double(m.cols), side / double(m.rows));
                    resize(m, m, Size(std::max(1, int(m.cols * s)), std::max(1, int(m.rows * s))), 0, 0,
                           s < 1 ? INTER_AREA : INTER_CUBIC);
                    int l = (side - m.cols) / 2, t = (side - m.rows) / 2;
                    copyMakeBorder(m, m, t, side - m.rows - t, l, side - m.cols - l, BORDER_CONSTANT, Scalar::all(0));
                } else {
                    scaleTo(m, resolution);
                }
                return writeImage(out + suffix + e2, m, base_res);
            }) != 0)
            rc = -1;
    }
    return rc;
}

// Variance of the Laplacian of the grey image: higher is sharper; 0 when the file can't be read.
JNI(jfloat, detectImageSharpness)(JNIEnv* env, jobject, jstring fileName) {
    string p = str(env, fileName);
    try {
        Mat g = imread(p, IMREAD_GRAYSCALE), lap;
        if (g.empty()) return 0;
        Laplacian(g, lap, CV_32F);
        Scalar mean, dev;
        meanStdDev(lap, mean, dev);
        return float(dev[0] * dev[0]);
    } catch (const std::exception&) {
        return 0;
    }
}

// Re-encodes any readable image (WebP) as PNG bytes at converted_path, alpha kept, the longer side shrunk
// to max_side (<= 0: no limit). The path keeps its name, so it may be the source itself.
JNI(jint, webpToPng)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jint max_side) {
    string s = str(env, orig_path), d = str(env, converted_path);
    return guard([&] {
        Mat m = imread(s, IMREAD_UNCHANGED);
        if (m.empty()) return -1;
        int longer = std::max(m.cols, m.rows);
        if (max_side > 0 && longer > max_side)
            resize(m, m, Size(std::max(1, m.cols * max_side / longer), std::max(1, m.rows * max_side / longer)), 0, 0,
                   INTER_AREA);
        std::vector<uchar> png;
        if (!imencode(".png", m, png)) return -1;
        std::ofstream f(d, std::ios::binary | std::ios::trunc);
        f.write(reinterpret_cast<const char*>(png.data()), png.size());
        return f.good() ? 0 : -1;
    });
}

// Extracts picNum frames spread evenly over the video path2 (relative names resolve against path1) into
// path1/path3_<counternum + i> + orig_path (the orig_path slot holds the extension), turning them by the
// video's rotation tag when autoRotate is set. Calls ImageProcessing.ndkCallbackHandler() after each frame.
// Returns the number of frames written, or -1 if the video can't be opened.
JNI(jint, video)(JNIEnv* env, jobject thiz, jstring path1, jstring path2, jstring orig_path, jstring path3,
                 jint counternum, jint picNum, jboolean autoRotate) {
    string dir = str(env, path1), file = str(env, path2), ext = str(env, orig_path), base = str(env, path3);
    if (!file.empty() && file[0] != '/') file = dir + "/" + file;
    jclass cls = env->GetObjectClass(thiz);
    jmethodID callback = env->GetStaticMethodID(cls, "ndkCallbackHandler", "()V");
    if (!callback) return -1;
    int written = 0;
    jint rc = guard([&] {
        VideoCapture cap(file);
        if (!cap.isOpened()) return -1;
        cap.set(CAP_PROP_ORIENTATION_AUTO, autoRotate ? 1 : 0);
        double total = cap.get(CAP_PROP_FRAME_COUNT);
        Mat frame;
        for (int i = 0; i < picNum; i++) {
            if (total > 0) cap.set(CAP_PROP_POS_FRAMES, std::floor(i * total / picNum));  // else consecutive frames
            if (!cap.read(frame)) break;
            if (!writeImage(dir + "/" + base + "_" + std::to_string(counternum + i) + ext, frame)) written++;
            env->CallStaticVoidMethod(cls, callback);
            if (env->ExceptionCheck()) break;
        }
        return written;
    });
    return rc < 0 && written == 0 ? rc : written;
}

// ---- adjustments (factors around 1 from the Java wrappers; 1 = unchanged) ----

// Gray-world white balance, blended in by |contrast_i| percent.
JNI(jint, colorCorrection)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jint contrast_i) {
    return applyFile(env, orig_path, converted_path, std::min(std::abs(contrast_i), 100) / 100.0, [](Mat& f) {
        Scalar mu = mean(f);
        double g = (mu[0] + mu[1] + mu[2]) / 3;
        multiply(f, Scalar(g / std::max(mu[0], 1.0), g / std::max(mu[1], 1.0), g / std::max(mu[2], 1.0)), f);
    });
}

JNI(jint, brightness)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) { brighten(f, contrast_i); });
}

// Contrast around mid-grey.
JNI(jint, contrast)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) { contrast(f, contrast_i); });
}

// out = in^(1/g): above 1 lifts the mid-tones, below 1 darkens them.
JNI(jint, gamma)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) {
        f /= 255;
        pow(max(f, 0), 1 / std::max(contrast_i, 0.01f), f);
        f *= 255;
    });
}

// The app's "Glo": luminance contrast around the image's mean by contrastY_i, colour (chroma) gain by contrast_i.
JNI(jint, glo)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i, jfloat contrastY_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) {
        Mat y = gray3(f);
        Scalar m = mean(y);
        Mat r = (y - m) * contrastY_i + m + (f - y) * contrast_i;
        f = r;
    });
}

JNI(jint, saturation)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) { saturate(f, contrast_i); });
}

// Level -10..10: positive sharpens (unsharp mask, amount level/5), negative blurs (-10 = fully blurred).
JNI(jint, sharpness)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) {
        double a = std::max(contrast_i / (contrast_i < 0 ? 10.0 : 5.0), -1.0);
        if (a == 0) return;
        Mat blur;
        GaussianBlur(f, blur, Size(), 2);
        addWeighted(f, 1 + a, blur, -a, 0, f);
    });
}

// Level -10..10: positive warms (red up, blue down, 3 levels a step), negative cools.
JNI(jint, warmth)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) { shift(f, -3 * contrast_i, 0, 3 * contrast_i); });
}

// Single-image HDR look: CLAHE on the lightness with clip limit contrast_i (<= 0 leaves it unchanged).
JNI(jint, hdr)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) {
        if (contrast_i <= 0) return;
        Mat lab, ch[3];
        f.convertTo(lab, CV_8U);
        cvtColor(lab, lab, COLOR_BGR2Lab);
        split(lab, ch);
        createCLAHE(contrast_i, Size(8, 8))->apply(ch[0], ch[0]);
        merge(ch, 3, lab);
        cvtColor(lab, lab, COLOR_Lab2BGR);
        lab.convertTo(f, CV_32F);
    });
}

// ---- filters: a fixed look blended in by contrast_i percent (0..100) ----

#define FILTER(name, ...)                                                                                   \
    JNI(jint, name)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jint contrast_i) {     \
        return applyFile(env, orig_path, converted_path, contrast_i / 100.0, [](Mat& f) { __VA_ARGS__; }); \
    }

FILTER(clarendon, contrast(f, 1.2); saturate(f, 1.35); shift(f, 8, 4, -4))
FILTER(gingham, brighten(f, 1.05); contrast(f, 0.9); hueRotate(f, -10); tint(f, Scalar(250, 230, 230), 0.15))
FILTER(gray, saturate(f, 0))
FILTER(hefe, contrast(f, 1.5); saturate(f, 1.3); shift(f, -8, 0, 8); vignette(f, 0.4))
FILTER(hudson, brighten(f, 1.2); contrast(f, 0.9); saturate(f, 1.1); shift(f, 20, 5, -10); vignette(f, 0.2))
FILTER(juno, sepia(f, 0.35); contrast(f, 1.15); brighten(f, 1.1); saturate(f, 1.8))
FILTER(lark, contrast(f, 0.9); brighten(f, 1.1); saturate(f, 0.9); shift(f, 10, 0, -5))
FILTER(ludwig, contrast(f, 1.05); saturate(f, 1.2); brighten(f, 1.05); vignette(f, 0.2))
FILTER(moon, saturate(f, 0); contrast(f, 1.1); brighten(f, 1.1))
FILTER(reyes, sepia(f, 0.22); brighten(f, 1.1); contrast(f, 0.85); saturate(f, 0.75))
FILTER(sierra, sepia(f, 0.25); contrast(f, 0.8); saturate(f, 1.2); brighten(f, 1.05); vignette(f, 0.3))
FILTER(willow, saturate(f, 0.05); contrast(f, 0.95); brighten(f, 0.9); tint(f, Scalar(208, 224, 232), 0.15))
FILTER(xProII, sepia(f, 0.3); contrast(f, 1.3); saturate(f, 1.25); vignette(f, 0.5))
// Duotone from dark brown (shadows) to cream (highlights).
FILTER(sepiaTone, Mat g = gray3(f) / 255; f = Scalar(20, 35, 60) + g.mul(Mat(f.size(), f.type(), Scalar(180, 200, 195))))

// Degrees, -180..180 (the wrapper scales the percentage); full effect.
JNI(jint, hueRotate)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jint contrast_i) {
    return applyFile(env, orig_path, converted_path, 1, [=](Mat& f) { hueRotate(f, contrast_i); });
}

// Classic sepia, blended in by the fraction contrast_i (0..1).
JNI(jint, sepia)(JNIEnv* env, jobject, jstring orig_path, jstring converted_path, jfloat contrast_i) {
    return applyFile(env, orig_path, converted_path, contrast_i, [](Mat& f) { sepia(f, 1); });
}
