package com.dorronix.sdk;

/**
 * Holds what the SDK's server sends about play time. The code that receives the server's answer
 * hands the values in; until then it reads as "not a holiday" and "no server time".
 */
public class StringBean {
    private static volatile StringBean instance;
    private String isHoliday = "0";
    private String currentTime = "";

    public static StringBean getSingleton() {
        if (instance == null) {
            synchronized(StringBean.class) {
                if (instance == null) {
                    instance = new StringBean();
                }
            }
        }

        return instance;
    }

    /** "1" when minors may play today. */
    public String getIsHoliday() {
        return this.isHoliday;
    }

    public void setIsHoliday(String isHoliday) {
        this.isHoliday = isHoliday;
    }

    /** The server's time, "yyyy-MM-dd HH:mm:ss", or empty when there is none. */
    public String getCurrentTime() {
        return this.currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }
}
