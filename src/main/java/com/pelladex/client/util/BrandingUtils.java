/*
 * Static lookups that turn node classification constants into drawable and string resource ids,
 * and file extensions into icon drawable and color resource ids, each with a fixed fallback. It
 * also converts an "rgba(r, g, b, a)" string into an Android "#AARRGGBB" color string.
 */
package com.pelladex.client.util;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;

public class BrandingUtils {

    /**
     * STRICTLY_CONFIDENTIAL shares the default branch, so any value outside the four constants
     * also gets the strictly confidential icon.
     */
    public static int getClassDrawableId(int fileClass) {
        int classDrawableId;
        switch (fileClass) {
            case PelladexConstants.NodeClassification.PUBLIC:
                classDrawableId = R.drawable.ic_class_public_24dp;
                break;
            case PelladexConstants.NodeClassification.INTERNAL:
                classDrawableId = R.drawable.ic_class_internal_24dp;
                break;
            case PelladexConstants.NodeClassification.CONFIDENTIAL:
                classDrawableId = R.drawable.ic_class_confidential_24dp;
                break;
            case PelladexConstants.NodeClassification.STRICTLY_CONFIDENTIAL:
            default:
                classDrawableId = R.drawable.ic_class_strictly_confidential_24dp;
                break;
        }
        return classDrawableId;
    }

    /**
     * This mirrors getClassDrawableId for label strings, including the strictly confidential
     * fallback for unknown values, so the two switches have to stay in step.
     */
    public static int getClassTextId(int fileClass) {
        int classTextId;
        switch (fileClass) {
            case PelladexConstants.NodeClassification.PUBLIC:
                classTextId = R.string.file_class_public;
                break;
            case PelladexConstants.NodeClassification.INTERNAL:
                classTextId = R.string.file_class_internal;
                break;
            case PelladexConstants.NodeClassification.CONFIDENTIAL:
                classTextId = R.string.file_class_confidential;
                break;
            case PelladexConstants.NodeClassification.STRICTLY_CONFIDENTIAL:
            default:
                classTextId = R.string.file_class_strict_confidential;
                break;
        }
        return classTextId;
    }

    /**
     * The lists are checked in a fixed order and the first one for which StringUtils.contains is
     * true decides the icon. A null or unmatched extension keeps the generic file icon.
     */
    public static int getFileDrawableId(String fileExtension) {
        int drawableId = R.drawable.ic_file_black_24dp;

        if (fileExtension != null) {
            if (StringUtils.contains(PelladexConstants.FileExtensions.WORD, fileExtension)) {
                drawableId = R.drawable.ic_file_word_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.POWERPOINT, fileExtension)) {
                drawableId = R.drawable.ic_file_powerpoint_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.EXCEL, fileExtension)) {
                drawableId = R.drawable.ic_file_excel_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.PDF, fileExtension)) {
                drawableId = R.drawable.ic_file_pdf_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.IMAGE, fileExtension)) {
                drawableId = R.drawable.ic_file_image_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.AUDIO, fileExtension)) {
                drawableId = R.drawable.ic_file_audio_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.VIDEO, fileExtension)) {
                drawableId = R.drawable.ic_file_video_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.TEXT, fileExtension)) {
                drawableId = R.drawable.ic_file_document_24dp;
            }
        }

        return drawableId;
    }

    /**
     * Only the Word, PowerPoint, Excel and PDF lists get their own colour. Image, audio, video,
     * text and unmatched extensions keep the primary icon colour, even though getFileDrawableId
     * gives them their own icons.
     */
    public static int getFileColorId(String fileExtension) {
        int colorId = R.color.icon_color_primary;

        if (fileExtension != null) {
            if (StringUtils.contains(PelladexConstants.FileExtensions.WORD, fileExtension)) {
                colorId = R.color.file_word;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.POWERPOINT, fileExtension)) {
                colorId = R.color.file_powerpoint;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.EXCEL, fileExtension)) {
                colorId = R.color.file_excel;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.PDF, fileExtension)) {
                colorId = R.color.file_pdf;
            }
        }

        return colorId;
    }

    // converts an "rgba(r, g, b, a)" string into "#AARRGGBB"
    public static String getHexColor(String color) {
        String red;
        String green;
        String blue;
        String opacity;

        // The input must contain "(", three commas and ")". Otherwise indexOf returns -1 and a
        // substring or parse call throws. Example: "rgba(255, 128, 0, 0.5)" becomes "255, 128, 0,
        // 0.5)" here, then red "255", green "128" and blue "0" are cut off in turn.
        color = color.substring(color.indexOf("(") + 1);
        red = color.substring(0, color.indexOf(",")).trim();
        color = color.substring(color.indexOf(",") + 1);
        green = color.substring(0, color.indexOf(",")).trim();
        color = color.substring(color.indexOf(",") + 1);
        blue = color.substring(0, color.indexOf(",")).trim();
        // After the three cuts no comma is left (" 0.5)" in the example), so lastIndexOf returns
        // -1 and the substring starts at 0. The leading space remains, and Float.parseFloat
        // accepts it.
        opacity = color.substring(color.lastIndexOf(",") + 1, color.indexOf(")"));

        // Opacity in the range 0 to 1 is scaled to 0 to 255; for example 0.5 gives round(127.5) =
        // 128, which is 0x80.
        int alpha = Math.round(255 * Float.parseFloat(opacity));

        // Alpha goes first to give #AARRGGBB, and %02X pads to two hex digits, so the example
        // yields "#80FF8000".
        return String.format("#%02X%02X%02X%02X", alpha, Integer.parseInt(red), Integer.parseInt(green), Integer.parseInt(blue));
    }
}
