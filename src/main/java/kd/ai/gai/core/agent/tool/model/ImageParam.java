/*
 * Draws a small square avatar showing the first letter or character of some text on a coloured
 * background, encodes it as PNG and uploads it to the image file service. The static createImages
 * entry strips symbols from the text and builds an instance. That instance's path sits under a
 * tenant, account, month and form-number folder with a random eight-character name. createImages
 * then calls uploadImage, which swaps that path for the one the service returns. The colour pair
 * is picked once per instance and cached, so the text and background colours always come from the
 * same pair.
 */
package kd.ai.gai.core.agent.tool.model;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.base.utils.BaseFontSingleton;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImageParam {
    private static final Log logger = LogFactory.getLog(ImageParam.class);
    private static final int DEFAULT_WIDTH = 68;
    private static final int DEFAULT_HEIGHT = 68;
    private static final String DEFAULT_FORMAT = "png";
    private static final int CHINESE_FONT_SIZE = 32;
    private static final int OTHER_FONT_SIZE = 40;
    /**
     * Matches exactly one character, so isChinese depends on the writing being a single character.
     */
    private static final String CHINESE_REGEX = "[\u4E00-\u9FA5]";
    private static final String FOLDER_IMAGES = "images";
    private static final String EXTENSION_PNG = ".png";
    private static final String FILE_NAME_SEPARATOR = "-";
    /**
     * Splitting on the empty string gives 62 one-character entries, indexed by generateShortUUID.
     */
    private static final String[] UUID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .split("");
    public static final String FILE_PATH_SEPARATOR = "/";

    // 预设的颜色组合
    private static final ColorPair[] COLOR_PAIRS = {
            new ColorPair(new Color(0xF8, 0x0D, 0x58), new Color(0xFF, 0xED, 0xF0)),
            new ColorPair(new Color(0xF8, 0x60, 0x21), new Color(0xFF, 0xF4, 0xEB)),
            new ColorPair(new Color(0xF9, 0x99, 0x1D), new Color(0xFF, 0xFA, 0xED)),
            new ColorPair(new Color(0x31, 0xB9, 0xB1), new Color(0xE9, 0xFC, 0xF7)),
            new ColorPair(new Color(0x34, 0xB0, 0xF1), new Color(0xEB, 0xFB, 0xFF)),
            new ColorPair(new Color(0x28, 0x6F, 0xF5), new Color(0xEB, 0xF4, 0xFF)),
            new ColorPair(new Color(0x22, 0x5F, 0xD9), new Color(0xEA, 0xF5, 0xFF)),
            new ColorPair(new Color(0x70, 0x1D, 0xF0), new Color(0xF7, 0xEE, 0xFF))
    };

    private String path;
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private String writing;
    private ColorPair colorPair;
    private String formatName = DEFAULT_FORMAT;
    /**
     * Passed on to the uploaded FileItem; buildImageParam sets it to true.
     */
    private boolean createNewFileWhenExists;

    /**
     * One generator per instance, used only to pick the colour pair.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * 创建头像
     *
     * @param text       文字
     * @param formNumber 单据编号
     * @return 创建成功后返回图片地址
     */
    public static Optional<String> createImages(String text, String formNumber) {
        // Any exception, including the NullPointerException from null text, is logged here and
        // turned into an empty Optional, so this method reports failure only through its result.
        try {
            ImageParam imageParam = buildImageParam(text, formNumber);
            imageParam.uploadImage();
            // ofNullable also covers a null path coming back from the file service.
            return Optional.ofNullable(imageParam.getPath());
        } catch (Exception e) {
            logger.error("Failed to create avatar: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    public static ImageParam buildImageParam(String text, String formNumber) {
        // Symbols are removed before the first character is taken, so "!Bob" yields "B" instead of
        // "!".
        text = removeSymbols(text);
        ImageParam imageParam = new ImageParam();
        String folder = getImageAbstractFolder(formNumber);
        // For form F the path looks like /tenant/account/yyyyMM/F/images-Ab3dE9xZ.png, with the
        // month taken from the current date.
        imageParam.setPath(folder + FILE_NAME_SEPARATOR + generateShortUUID() + EXTENSION_PNG);
        imageParam.setWriting(text);
        // 同名文件存在时创建新文件
        imageParam.setCreateNewFileWhenExists(true);
        return imageParam;
    }

    public static String removeSymbols(String input) {
        // Keeps only ASCII letters, digits and the basic CJK range; a null input throws
        // NullPointerException.
        return input.replaceAll("[^a-zA-Z0-9\\u4E00-\\u9FA5]", "");
    }


    /**
     * 生成头像图片并上传到图片文件服务，路径更新为文件服务返回的路径
     */
    public void uploadImage() {
        try {
            BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) image.getGraphics();
            // 背景颜色
            g2.setColor(getBackgroundColor());
            g2.fillRect(0, 0, getWidth(), getWidth());
            // 居中写字
            String text = getWriting();
            if (!StringUtils.isBlank(text)) {
                g2.setFont(getWritingFont());
                g2.setColor(getWritingColor());
                FontRenderContext context = g2.getFontRenderContext();
                Font font = getWritingFont();
                Rectangle2D bounds = font.getStringBounds(text, context);
                // Centres the text box: x comes from the measured width, and y subtracts
                // bounds.getY(), the negative ascent, to turn the box top into the baseline
                // drawString expects. For example, a height of 40 and a y of -30 give (68-40)/2+30
                // = 44.
                double x = (getWidth() - bounds.getWidth()) / 2;
                double y = (getHeight() - bounds.getHeight()) / 2 - bounds.getY();
                g2.drawString(text, (int) x, (int) y);
            }

            // 释放对象
            g2.dispose();
            // 保存文件
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // The encoded bytes stay in memory and are wrapped in a stream for the upload, so no
            // local file is written.
            ImageIO.write(image, getFormatName(), bs);
            InputStream inputStream = new ByteArrayInputStream(bs.toByteArray());
            // getName reads the path here, before the upload result replaces it; afterwards
            // getPath, and so createImages, returns the service's location.
            FileItem fileItem = new FileItem(getName(), getPath(), inputStream);
            fileItem.setCreateNewFileWhenExists(isCreateNewFileWhenExists());
            FileService fileService = FileServiceFactory.getImageFileService();
            // 上传到图片文件服务器
            String fileServerPath = fileService.upload(fileItem);
            // 记录文件服务器返回的路径
            setPath(fileServerPath);
        } catch (IOException e) {
            // Only IOException is caught here, so other exceptions from drawing or uploading reach
            // the caller.
            logger.info("Failed to create and upload image: " + e.getMessage());
        }
    }


    private static String getImageAbstractFolder(String formNumber) {
        // Builds /tenant/account/yyyyMM/form/images from the current request context and the
        // current month; a new formatter per call shares no SimpleDateFormat state.
        RequestContext context = RequestContext.get();
        // yyyyMM格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String date = sdf.format(new Date());
        return String.format("/%s/%s/%s/%s/%s", context.getTenantId(), context.getAccountId(), date,
                formNumber, FOLDER_IMAGES);
    }

    private static String generateShortUUID() {
        StringBuilder shortBuffer = new StringBuilder();
        // Removing the dashes leaves 32 hex digits, which the loop reads as eight 4-digit chunks.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        for (int i = 0; i < 8; i++) {
            String str = uuid.substring(i * 4, i * 4 + 4);
            int x = Integer.parseInt(str, 16);
            // Each chunk is 0 to 65535 and is folded into the 62 symbols. For example, 00ff = 255
            // and 255 % 62 = 7, giving h, while ffff = 65535 gives 1, which is b.
            shortBuffer.append(UUID_CHARS[x % 62]);
        }
        return shortBuffer.toString();
    }

    /**
     * A font colour and a background colour that are always used together.
     */
    private static class ColorPair {
        private final Color fontColor;
        private final Color backgroundColor;

        public ColorPair(Color fontColor, Color backgroundColor) {
            this.fontColor = fontColor;
            this.backgroundColor = backgroundColor;
        }

        public Color getFontColor() {
            return fontColor;
        }

        public Color getBackgroundColor() {
            return backgroundColor;
        }
    }

    public String getName() {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        // Returns the text after the last slash, for example images-Ab3dE9xZ.png; a blank path
        // gives the empty name.
        return path.endsWith(File.separator) ? StringUtils.substringAfterLast(path, File.separator) : StringUtils.substringAfterLast(path, FILE_PATH_SEPARATOR);
    }

    private ColorPair getRandomColorPair() {
        // Chosen once and then cached, so repeated colour getters agree and one image never mixes
        // two pairs.
        if (colorPair == null) {
            colorPair = COLOR_PAIRS[secureRandom.nextInt(COLOR_PAIRS.length)];
        }
        return colorPair;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getWriting() {
        return writing;
    }

    public void setWriting(String writing) {
        // Stores only the first character of the trimmed text, or the empty string when the text
        // is blank, so writing never holds more than one character.
        this.writing = extractImageText(writing);
    }

    public Font getWritingFont() {
        // CJK characters get 32 points and everything else gets 40; the font family comes from the
        // platform's Chinese font.
        int fontSize = isChinese(writing) ? CHINESE_FONT_SIZE : OTHER_FONT_SIZE;
        return new Font(BaseFontSingleton.getFont().getChineseFont(), Font.PLAIN, fontSize);
    }

    private String extractImageText(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        return String.valueOf(name.trim().charAt(0));
    }


    private static boolean isChinese(String str) {
        // True only for a string that is exactly one CJK character in the U+4E00 to U+9FA5 range.
        return !StringUtils.isBlank(str) && str.matches(CHINESE_REGEX);
    }

    public Color getWritingColor() {
        return getRandomColorPair().getFontColor();
    }

    public Color getBackgroundColor() {
        return getRandomColorPair().getBackgroundColor();
    }

    public String getFormatName() {
        return formatName;
    }


    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }


    @Override
    public String toString() {
        return "ImageParam{" +
                "path='" + path + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", writing='" + writing + '\'' +
                ", formatName='" + formatName + '\'' +
                ", createNewFileWhenExists=" + createNewFileWhenExists +
                '}';
    }
}
