/*
 * Builds the play_param string sent with the home feed prefetch, and answers player and device
 * questions for playback. Whether the OS player is used in landscape or portrait is read from
 * player_config preferences when the class loads; without a stored value it falls back to
 * AppSettings flags, and devices below API 18 always get the OS player. Device checks compare
 * Build.MODEL, BRAND or HARDWARE against fixed model lists. Each check caches its 0/1 result in a
 * static int, where -1 means not yet resolved. buildPlayParams combines settings and these
 * decisions according to a mode read from settings.
 */
package com.alvabex.android.common.businesslib.common.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.mira.Mira;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.pluto.Pluto;

import java.util.Arrays;

public class PlayerSettingsProcess {

  private static final String TAG = "DATA_PRE_PlayerSettingsProcess";

  // -1 means the value has not been resolved yet
  private static int landVideoOsPlayer = -1;
  private static int landCodecCache = -1;
  private static int portVideoOsPlayer = -1;
  private static int portCodecCache = -1;
  private static int boxModelFlag = -1;
  private static int xgimiModelFlag = -1;
  private static int magicBoxFlag = -1;
  private static int hg680Flag = -1;
  private static int miBoxFlag = -1;
  private static int xgimiOrPptvFlag = -1;
  private static int tvModelFlag = -1;

  /**
   * Lists are matched by exact, case-sensitive equality with Build.MODEL through List.contains.
   */
  private final static String[] xgimiModels = new String[]{"XGIMI TV"};
  private final static String[] hg680Models = new String[]{"HG680-KA", "N9201", "LenovoTV 50S52", "LenovoTV 49E6", "konka KKHi3751AV500"};
  private final static String[] magicBoxModels = new String[]{"MagicBox_M17", "MagicBox_M18", "MagicBox_M19", "Letv U4", "MiBOX3_PRO", "长虹智能电视", "MiTV4A", "Konka Android TV 648", "tcl_m7642", "PPTV-49P2", "VIDAA_TV", "MiBOX4", "VIDAA-28", "BRAVIA 4K UR2", "8H23_E33A", "TCL Android TV", "PPTV-N40F27", "OSCA-550A", "vaxk_32mos", "sugarcane", "HiDPTAndroid Hi3751V811", "AOSP on r34a3", "8N01_Q5A"};
  private final static String[] miBoxModels = new String[]{"MagicBox_M17", "MagicBox_M18", "MagicBox_M19", "MiBOX3_PRO", "MiBOX4", "ANA-AN00"};
  private final static String[] xgimiAndPptvModels = new String[]{"XGIMI TV", "PPTV-N40F27"};
  private final static String[] hg680ModelsBackup = new String[]{"HG680-KA", "N9201", "LenovoTV 50S52", "LenovoTV 49E6", "konka KKHi3751AV500"};
  private final static String[] allTvModels =
      new String[]{"MagicBox_M17", "MagicBox_M18", "MagicBox_M19", "Letv U4", "MiBOX3_PRO", "长虹智能电视", "MiTV4A", "Konka Android TV 648", "tcl_m7642", "PPTV-49P2", "VIDAA_TV", "MiBOX4", "VIDAA-28", "BRAVIA 4K UR2", "8H23_E33A", "TCL Android TV", "PPTV-N40F27", "OSCA-550A", "vaxk_32mos", "sugarcane", "HiDPTAndroid Hi3751V811", "AOSP on r34a3", "8N01_Q5A"};

  static {
    // Only the two OS-player values are loaded here. A missing key leaves -1, so the settings
    // fallback stays in effect.
    SharedPreferences sharedPreferences = Pluto.getSharedPreferences(BaseApplication.getInst(), "player_config", Context.MODE_PRIVATE);
    landVideoOsPlayer = sharedPreferences.getInt("land_video_os_player", -1);
    portVideoOsPlayer = sharedPreferences.getInt("port_video_os_player", -1);
  }

  /**
   * A stored value wins: 1 gives true and any other stored value gives false. Without one, API
   * levels below 18 force true; otherwise the landscape settings flag decides.
   */
  public static boolean useLandOsPlayer() {
    if (landVideoOsPlayer != -1) {
      return landVideoOsPlayer == 1;
    } else {
      if (Build.VERSION.SDK_INT < 18) {
        return true;
      }
      return AppSettings.getInstance().landvideoEnableOsPlayer.enable();
    }
  }

  /**
   * Returns the cached decision when one is set; otherwise returns the landscape soft-decode
   * settings flag.
   */
  private static boolean useLandSoftDecode() {
    if (landCodecCache != -1) {
      return landCodecCache == 1;
    } else {
      return AppSettings.getInstance().landvideoEnableSoftdecode.enable();
    }
  }

  private static boolean usePortSoftDecode() {
    if (portCodecCache != -1) {
      return portCodecCache == 1;
    } else {
      return AppSettings.getInstance().portvideoEnableSoftdecode.enable();
    }
  }

  /**
   * The first call evaluates and caches 0 or 1. A match needs the model list, a changhong brand
   * (case-insensitive) or rk30board hardware.
   */
  public static int isLegacyBoxDevice() {
    if (boxModelFlag == -1) {
      boxModelFlag = 0;
      if (Arrays.asList(hg680Models).contains(Build.MODEL) || "changhong".equalsIgnoreCase(Build.BRAND) || "rk30board".equalsIgnoreCase(Build.HARDWARE)) {
        boxModelFlag = 1;
      }
    }
    return boxModelFlag;
  }

  public static int isXgimiDevice() {
    if (xgimiModelFlag == -1) {
      xgimiModelFlag = 0;
      if (Arrays.asList(xgimiModels).contains(Build.MODEL)) {
        xgimiModelFlag = 1;
      }
    }
    return xgimiModelFlag;
  }

  public static int isMagicBoxDevice() {
    if (magicBoxFlag == -1) {
      magicBoxFlag = 0;
      if (Arrays.asList(magicBoxModels).contains(Build.MODEL)) {
        magicBoxFlag = 1;
      }
    }
    return magicBoxFlag;
  }

  /**
   * Same criteria and list contents as isLegacyBoxDevice, but kept in a separate cache field.
   */
  public static int isHg680Device() {
    if (hg680Flag == -1) {
      hg680Flag = 0;
      if (Arrays.asList(hg680ModelsBackup).contains(Build.MODEL) || "changhong".equalsIgnoreCase(Build.BRAND) || "rk30board".equalsIgnoreCase(Build.HARDWARE)) {
        hg680Flag = 1;
      }
    }
    return hg680Flag;
  }

  public static int isMiBoxDevice() {
    if (miBoxFlag == -1) {
      miBoxFlag = 0;
      if (Arrays.asList(miBoxModels).contains(Build.MODEL)) {
        miBoxFlag = 1;
      }
    }
    return miBoxFlag;
  }

  /**
   * The TCL case needs both the model TCL Android TV and mainz hardware, compared
   * case-insensitively, unlike the exact list match.
   */
  public static int isXgimiOrTclDevice() {
    if (xgimiOrPptvFlag == -1) {
      xgimiOrPptvFlag = 0;
      if (Arrays.asList(xgimiAndPptvModels).contains(Build.MODEL) || ("TCL Android TV".equalsIgnoreCase(Build.MODEL) && "mainz".equalsIgnoreCase(Build.HARDWARE))) {
        xgimiOrPptvFlag = 1;
      }
    }
    return xgimiOrPptvFlag;
  }

  /**
   * allTvModels holds the same entries as magicBoxModels, so both checks agree for any model.
   */
  public static int isTvModelDevice() {
    if (tvModelFlag == -1) {
      tvModelFlag = 0;
      if (Arrays.asList(allTvModels).contains(Build.MODEL)) {
        tvModelFlag = 1;
      }
    }
    return tvModelFlag;
  }

  /**
   * Portrait twin of useLandOsPlayer: a stored preference wins, then API below 18, then the
   * portrait settings flag.
   */
  public static boolean usePortOsPlayer() {
    if (portVideoOsPlayer != -1) {
      return portVideoOsPlayer == 1;
    } else {
      if (Build.VERSION.SDK_INT < 18) {
        return true;
      }
      return AppSettings.getInstance().portvideoEnableOsPlayer.enable();
    }
  }

  /**
   * Mode 0 gives default params only. Mode 1 gives the defaults plus the extra string. Mode 2
   * gives only the extra string, or the defaults if it is empty. Any other mode falls back to the
   * defaults. The extra string is appended verbatim after led:x, so it must carry its own leading
   * comma.
   */
  static String buildPlayParams() {
    int mode = AppSettings.getInstance().videoPlayerParamsMode.get();
    StringBuilder builder = new StringBuilder();
    switch (mode) {
      case 0: //正常现网走
      case 1: //在正常走 同时拼接额外的配置结果
        appendDefaultPlayParams(builder);
        if (mode == 1) {
          String configStr = AppSettings.getInstance().videoPlayerConfigExtraAppend.get();
          if (!TextUtils.isEmpty(configStr)) {
            builder.append(configStr);
          } else {
            if (Logger.debug()) {
              Logger.w(TAG, "getPlayParams appendConfigStr is empty mode =" + mode);
            }
          }
        }
        break;
      case 2:
        String appendConfigStr = AppSettings.getInstance().videoPlayerConfigExtraAppend.get();
        if (!TextUtils.isEmpty(appendConfigStr)) {
          //新配置 只取额外值
          builder.append(appendConfigStr);
        } else {
          if (Logger.debug()) {
            Logger.w(TAG, "getPlayParams appendConfigStr is empty fallback to common mode =" + mode);
          }
          appendDefaultPlayParams(builder);
        }
        break;
      default:
        if (Logger.debug()) {
          Logger.e(TAG, "getPlayParams mode error fallback" + mode);
        }
        appendDefaultPlayParams(builder);
    }
    return builder.toString();
  }

  /**
   * Produces comma-separated key:value pairs. Soft decode overrides H.265: landCodec is 1 only
   * when H.265 is enabled and soft decode is off, and the same value is written to both lcodec and
   * codec_type.
   */
  private static void appendDefaultPlayParams(StringBuilder builder) {
    String landCodec = "0";
    if (AppSettings.getInstance().landvideoEnableH265.enable()) {
      landCodec = "1";
    }
    if (useLandSoftDecode()) {
      landCodec = "0";
    }
    String portCodec = "0";

    if (AppSettings.getInstance().portvideoEnableH265.enable()) {

      portCodec = "1";
    }
    if (usePortSoftDecode()) {

      portCodec = "0";
    }
    String enable_dash_shortVideo = "0";
    String enable_dash_longVideo = "0";
    // Both DASH flags are gated on the landscape OS player being off, including the short-video
    // one.
    if (!useLandOsPlayer() && AppSettings.getInstance().shortVideoCanConfigDash.enable()) {
      enable_dash_shortVideo = "1";
    }
    if (!useLandOsPlayer() && AppSettings.getInstance().longVideoCanConfigDash.enable()) {
      enable_dash_longVideo = "1";
    }
    // Example output with everything off: lcodec:0,codec_type:0,enable_tv_4k:0,scodec:0,… ending
    // in enable_dash:0,led:0, with the CDN values taken as stored in settings.
    builder.append("lcodec").append(":").append(landCodec)
        .append(",")
        .append("codec_type")
        .append(":")
        .append(landCodec)
        .append(",")
        .append("enable_tv_4k").append(":")
        .append(AppSettings.getInstance().landvideoEnable4k30fps.enable() ? "1" : "0")
        .append(",")
        .append("scodec").append(":")
        .append(portCodec)
        .append(",")
        .append("lcdn")
        .append(":")
        .append(AppSettings.getInstance().videoDataloaderLongCdnType.get())
        .append(",")
        .append("cdn_type")
        .append(":")
        .append(AppSettings.getInstance().videoDataloaderCdnType.get())
        .append(",")
        .append("scdn")
        .append(":")
        .append(AppSettings.getInstance().videoDataloaderSmallCdnType.get())
        .append(",")
        .append("enable_drm").append(":")
        .append(Mira.isPluginInstalled("com.alvabex.plugin.drm") ? "1" : "0")
        .append(",")
        .append("hpt").append(":").append(getHptMode())
        .append(",")
        .append("vpt").append(":").append(getVptMode())
        .append(",")
        .append("enable_hls").append(":").append(getHlsMode())
        .append(",")
        .append("mht").append(":").append(getMhtMode())
        .append(",")
        .append("enable_dash").append(":").append(enable_dash_shortVideo)//使用仅短视频配置
        .append(",")
        .append("led").append(":").append(enable_dash_longVideo)
    ;
  }

  /**
   * Example: soft decode off and landscape OS player on gives 2; soft decode on gives 1 whatever
   * the player setting.
   */
  private static int getHptMode() {
    //0,1,2三者互斥 使用优先级 软解>硬解(hlsOsPlayer)>硬解
    if (useLandSoftDecode()) {
      return 1;
    }
    if (useLandOsPlayer()) {
      return 2;
    }
    return 0;
  }

  /**
   * Portrait counterpart of getHptMode, using the portrait soft-decode and OS-player decisions.
   */
  private static int getVptMode() {
    //0,1,2三者互斥 使用优先级 软解>硬解(hlsOsPlayer)>硬解
    if (usePortSoftDecode()) {
      return 1;
    }
    if (usePortOsPlayer()) {
      return 2;
    }
    return 0;
  }

  /**
   * Long-video HLS is reported only when the landscape OS player is used and its settings flag is
   * on.
   */
  private static int getHlsMode() {
    if (useLandOsPlayer() && AppSettings.getInstance().longVideoHlsEnable.enable()) {
      return 1;
    }
    return 0;
  }

  /**
   * mht uses the short-video HLS flag, but it is still gated on the landscape OS player rather
   * than the portrait one.
   */
  private static int getMhtMode() {
    if (useLandOsPlayer() && AppSettings.getInstance().shortVideoHlsEnable.enable()) {
      return 1;
    }
    return 0;
  }

}
