package com.obtevio.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Lookup tables read by index; arrays that belong together must keep the same length and order.
 */
public final class AppConstants {

    public static final String[] contactGroupNames = {
            "New Imported",
            "Black List",
            "Strangers",
            "My Friends"
    };

    /**
     * Screens test cancelCommand and backCommand by reference, so these shared instances must be the
     * ones added as commands.
     */
    public static final Command cancelCommand = new Command("Cancel", Command.EXIT, 0);

    /**
     * Same type as cancelCommand; only the label and the reference tell them apart.
     */
    public static final Command backCommand = new Command("Back", Command.EXIT, 0);

    /**
     * Parallel to languageNames: index 0 and 1 match in both.
     */
    public static final String[] languageCodes = new String[]{
            "zh", "en"};
    // 语言
    public static final String[] languageNames = new String[]{
            "Chinese", "English"};
    // 移动
    public static final String[] carrierOptions = new String[]{
            "Yes(CMWap)", "No(CMNet)"
    };

    public static final boolean[] trueFalseValues = new boolean[]{true, false};

    // 国家代码
    public static final String[] countryCodes = new String[]{
            "86", "91", "1", ""
    };
    // 国家名
    public static final String[] countryNames = new String[]{
            "China", "India", "USA", "OTHER"
    };

    // 启动菜单
    public static final String[] registerOptions = new String[]{
            "Regist", "Login", "Get Password"
    };
    // 铃声模式
    public static final String[] ringModes = new String[]{
            "Ring Only", "Vibrate Only", "Ring and Vibrate", "Silent"
    };
    // 显示大小
    public static final String[] sizeOptions = new String[]{
            "Small", "Normal", "Large"
    };
    // 预设静音时间

    public static final String[] reminderOptions = new String[]{
            "5 min", "10 min", "30 min", "Never"
    };

    public static final String[] yesNoOptions = new String[]{
            "Yes", "No"
    };

    public static final boolean[] yesNoBooleans = new boolean[]{
            true, false
    };

    // 发送状态
    public static final String[] statusNames = new String[]{
            "Scuess", "Fail", "Delay"
    };
    // New status
    public static final byte[] flagBits = new byte[]{
            (byte) 0x01, (byte) 0x02, (byte) 0x04
    };

    /**
     * The font sizes, one per position in sizeOptions.
     */
    public static final int[] fontSizes = new int[]{
            Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
    };

    // 邀请回执
    public static final String[] inviteStatus = new String[]{
            "No response", "Inviter not submit", "Invite Success!", "Submitted other inviter"
    };

    /**
     * Parallel to colorValues; both have seven entries.
     */
    public static final String[] levelType = new String[]{
            "Normal", "Hot", "VIP", "VIP-2", "Golden", "Golden-2", "Official User"
    };

    /**
     * 24-bit RGB colours, one per level in levelType.
     */
    public static final int[] colorValues = new int[]{
            0x000000, 0x00FF00, 0x0000FF, 0x0000FF, 0xFF0000, 0xFF0000, 0x9900FF
    };

    /**
     * Holds constants only; no instances.
     */
    private AppConstants() {
    }
}
