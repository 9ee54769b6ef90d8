/*
 * Enforces play-time limits for under-age players and shows blocking Android dialogs for
 * play-time, login and update notices. checkIsCanPlay reads the holiday flag and server time from
 * StringBean, uses isEffectiveDate to test the time window, and calls showExitDialog when play is
 * not allowed. Each show method does nothing when ChannelTool.isOverseas is set, and builds or
 * shows its dialog on the activity's UI thread. The shared singleton keeps the login and update
 * dialogs in fields so later calls can reuse them.
 */
package com.dorronix.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qiushengtxkld.meta.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProtectChildren {
    public static final String SDK_KEY = "SDK";
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully
     * constructed object.
     */
    private static volatile ProtectChildren instance;
    /**
     * Login dialog, shared by showLoginDialog and dismissLoginDialog. It is assigned on the UI
     * thread.
     */
    Dialog dialog_yhxy;
    /**
     * Built at most once per singleton; see showUpdateDialog.
     */
    Dialog dialog_update;

    public ProtectChildren() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * check stops two racing threads from both constructing one.
     */
    public static ProtectChildren getSingleton() {
        if (instance == null) {
            synchronized(ProtectChildren.class) {
                if (instance == null) {
                    instance = new ProtectChildren();
                }
            }
        }

        return instance;
    }

    /**
     * Play is allowed only when the holiday flag is exactly "1" and the time falls in the
     * 20:00–21:00 window; every other case ends in the exit dialog.
     */
    public void checkIsCanPlay(Activity app) {
        if (StringBean.getSingleton().getIsHoliday().equals("1")) {
            try {
                // The comparison always uses the device clock for the moment being checked; server
                // time is used only to pick the day.
                Date nowTime = new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = sdf.format(nowTime);
                // Prefer the server-provided time for the date part when available
                if (StringBean.getSingleton().getCurrentTime() != null && !StringBean.getSingleton().getCurrentTime().equals("")) {
                    time = StringBean.getSingleton().getCurrentTime();
                }

                // The first 10 characters of a "yyyy-MM-dd HH:mm:ss" string are the day, so the
                // window becomes that day's " 20:00:00" to " 21:00:00". A server string shorter
                // than 10 characters, or one that doesn't parse, lands in the catch block, and no
                // dialog is shown.
                String data = time.substring(0, 10);
                Date startTime = sdf.parse(data + " 20:00:00");
                Date endTime = sdf.parse(data + " 21:00:00");
                if (isEffectiveDate(nowTime, startTime, endTime)) {
                    System.out.println("ddy当前时间在范围内");
                } else {
                    System.out.println("ddy当前时间不在范围内");
                    this.showExitDialog(app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("ddy当前日期非节假日");
            this.showExitDialog(app);
        }

    }

    /**
     * Builds a new non-cancelable dialog on each call, so the user's only way out is the exit
     * button, which logs the event and then ends the process.
     */
    public void showExitDialog(final Activity app) {
        if (!ChannelTool.isOverseas) {
            app.runOnUiThread(new Runnable() {
                public void run() {
                    Dialog dialog_exit = new Dialog(app, R.style.qc_dialog);
                    // The no-title feature must be requested before
                    // setContentView, or Android throws.
                    dialog_exit.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog_exit.setContentView(R.layout.login_dialog);
                    dialog_exit.setCancelable(false);
                    TextView exit_game_tips = (TextView)dialog_exit.findViewById(R.id.qc_yhxy_title);
                    TextView exit_tv = (TextView)dialog_exit.findViewById(yjedj.xlonc.wiasb.R.id.qc_yhxy);
                    exit_game_tips.setText("防沉迷提示");
                    exit_tv.setText("尊敬的游戏用户：您好！根据国家政策要求，周五，六，日及法定节假日20时至21时以外，不得向未成年人提供游戏服务。检测到您的实名认证结果为未成年，并且您不在规定的游戏时间范围内。游戏将终止，点击退出按钮结束游戏。");
                    dialog_exit.show();
                    Button login = (Button)dialog_exit.findViewById(R.id.login);
                    login.setText("退出游戏");
                    login.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            U3dPlugin.upLogProgressGame(SDK_KEY, "EXIT_GAME_NO_ADULT");
                            app.finish();
                            System.exit(0);
                        }
                    });
                    Button btn_switch = (Button)dialog_exit.findViewById(R.id.qc_exit_game);
                    // The layout's second button is hidden, leaving only the exit button.
                    btn_switch.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The login button only dismisses the dialog, while the other button logs the event and ends
     * the process. Because the dialog can't be cancelled, those two buttons are the only ways to
     * close it.
     */
    public void showLoginDialog(final Activity app) {
        if (!ChannelTool.isOverseas) {
            // Once built, the login dialog is reused on the same activity; a new activity gets a
            // new one. Both are shown on the UI thread.
            if (this.dialog_yhxy != null && this.dialog_yhxy.getOwnerActivity() == app) {
                app.runOnUiThread(new Runnable() {
                    public void run() {
                        ProtectChildren.this.dialog_yhxy.show();
                    }
                });
            } else {
                app.runOnUiThread(new Runnable() {
                    public void run() {
                        ProtectChildren.this.dialog_yhxy = new Dialog(app, R.style.qc_dialog);
                        // The owner activity is recorded so the reuse check above can compare it
                        // with the next caller.
                        ProtectChildren.this.dialog_yhxy.setOwnerActivity(app);
                        ProtectChildren.this.dialog_yhxy.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        ProtectChildren.this.dialog_yhxy.setContentView(R.layout.login_dialog);
                        ProtectChildren.this.dialog_yhxy.setCancelable(false);
                        ProtectChildren.this.dialog_yhxy.show();
                        Button login = (Button)ProtectChildren.this.dialog_yhxy.findViewById(R.id.login);
                        login.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ProtectChildren.this.dialog_yhxy.dismiss();
                            }
                        });
                        Button btn_switch = (Button)ProtectChildren.this.dialog_yhxy.findViewById(R.id.qc_exit_game);
                        btn_switch.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                U3dPlugin.upLogProgressGame(SDK_KEY, "EXIT_GAME_NO_LOGIN");
                                app.finish();
                                System.exit(0);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Does nothing if no login dialog has been built yet; the dialog object is kept, so a later
     * showLoginDialog on the same activity shows it again.
     */
    public void dismissLoginDialog() {
        if (this.dialog_yhxy != null) {
            this.dialog_yhxy.dismiss();
        }

    }

    public void showUpdateDialog(final Activity app) {
        if (!ChannelTool.isOverseas) {
            app.runOnUiThread(new Runnable() {
                public void run() {
                    // Once the dialog exists, later calls skip this block and show nothing more,
                    // even when called from a different activity.
                    if (ProtectChildren.this.dialog_update == null) {
                        ProtectChildren.this.dialog_update = new Dialog(app, R.style.qc_dialog);
                        ProtectChildren.this.dialog_update.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        ProtectChildren.this.dialog_update.setContentView(R.layout.login_dialog);
                        ProtectChildren.this.dialog_update.setCancelable(false);
                        TextView update_tips = (TextView)ProtectChildren.this.dialog_update.findViewById(R.id.qc_yhxy_title);
                        TextView update_tv = (TextView)ProtectChildren.this.dialog_update.findViewById(yjedj.xlonc.wiasb.R.id.qc_yhxy);
                        update_tips.setText("升级提示");
                        update_tv.setText("您的设备未安装最新版本的HMS Core,当前游戏无法正常运行，请自行安装升级插件后，重新进入游戏。");
                        ProtectChildren.this.dialog_update.show();
                        Button login = (Button)ProtectChildren.this.dialog_update.findViewById(R.id.login);
                        login.setText("退出游戏");
                        login.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                app.finish();
                                System.exit(0);
                            }
                        });
                        Button btn_switch = (Button)ProtectChildren.this.dialog_update.findViewById(R.id.qc_exit_game);
                        // As in the exit dialog, only the exit button stays visible.
                        btn_switch.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    /**
     * Both ends of the range count as inside: exact equality with start or end returns true, and
     * otherwise the time must be strictly between them. For example, 20:00:00.000 exactly returns
     * true, while 21:00:00.001 returns false. Because nowTime keeps its milliseconds and the
     * bounds have none, equality happens only at the exact millisecond.
     */
    public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        if (nowTime.getTime() != startTime.getTime() && nowTime.getTime() != endTime.getTime()) {
            Calendar date = Calendar.getInstance();
            date.setTime(nowTime);
            Calendar begin = Calendar.getInstance();
            begin.setTime(startTime);
            Calendar end = Calendar.getInstance();
            end.setTime(endTime);
            return date.after(begin) && date.before(end);
        } else {
            return true;
        }
    }
}
