package cn.cydania.medical;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.cydania.medical";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String MEDICAL_API_BASE_URL = "https://api.medical.example/v3";
  public static final String MERCHANT = "demo";
  public static final String COSYVOICE_MODEL = "cosyvoice-v3-flash";
  public static final String COSYVOICE_VOICE = "longyingling_v3";
  public static final String DASHSCOPE_API_KEY = "YOUR_DASHSCOPE_API_KEY";
  public static final String QWEN_ASR_MODEL = "qwen-audio-3.1-asr-flash-streaming";
}
