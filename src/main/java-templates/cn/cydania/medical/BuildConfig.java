package cn.cydania.medical;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.cydania.medical";
  public static final String BUILD_TYPE = "${buildconfig.buildType}";
  public static final String FLAVOR = "${buildconfig.flavor}";
  public static final int VERSION_CODE = ${buildconfig.versionCode};
  public static final String VERSION_NAME = "${buildconfig.versionName}";
  public static final String MEDICAL_API_BASE_URL = "${medical.api.base.url}";
  public static final String MERCHANT = "${medical.merchant}";
  public static final String COSYVOICE_MODEL = "cosyvoice-v3-flash";
  public static final String COSYVOICE_VOICE = "longyingling_v3";
  public static final String DASHSCOPE_WEBSOCKET_ENDPOINT = "${dashscope.websocket.endpoint}";
  public static final String DASHSCOPE_API_KEY = "${dashscope.api.key}";
  public static final String QWEN_ASR_MODEL = "qwen-audio-3.1-asr-flash-streaming";
}
