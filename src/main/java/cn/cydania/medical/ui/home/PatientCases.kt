/*
 * Defines a fixed, read-only list of six sample patient cases. Each case has a display name, an
 * age string that carries its unit in the text rather than a number, and one narrative paragraph.
 * The list is a top-level value, so it is built once and shared by every reader.
 */
package cn.cydania.medical.ui.home

/**
 * listOf keeps declaration order, so index 0 is the first case. The returned List exposes no
 * mutating methods.
 */
val patientCases = listOf(
    PatientCase(
        name = "张先生",
        age = "52岁",
        content = "张先生平时工作繁忙，应酬多，偶有头晕但未在意。使用全息诊断后，系统提示血压异常偏高、血脂代谢紊乱，并伴有心脑血管风险预警。他随即前往医院检查，确诊为原发性高血压（165/100mmHg）及高脂血症。医生表示，若再拖延，很可能引发更严重的心脑血管事件。目前张先生已开始规律服药并调整生活方式，他感慨：“幸好全息诊断提前给我敲了警钟。”",
    ),
    PatientCase(
        name = "李女士",
        age = "41岁",
        content = "李女士近半年月经量增多、下腹坠胀，以为是劳累所致。全息诊断筛查提示子宫肌瘤可能，并伴有盆腔炎性反应。她到医院做B超后，确诊为多发性子宫肌瘤（最大约4.2cm）及慢性盆腔炎。经过及时治疗，症状明显改善。李女士说：“全息诊断让我在病情还没严重时就发现了问题，少受了很多罪。”",
    ),
    PatientCase(
        name = "王先生",
        age = "38岁",
        content = "王先生长期久坐、熬夜，近期感觉肛门不适但羞于就医。全息诊断提示痔疮风险较高，同时伴有前列腺炎性指标异常。他去医院检查，确诊为混合痔及慢性前列腺炎。经药物和物理治疗后好转。王先生表示：“全息诊断帮我克服了不好意思去医院的障碍，早查早治真的重要。”",
    ),
    PatientCase(
        name = "赵女士",
        age = "34岁",
        content = "赵女士近一年情绪低落、失眠，对什么都提不起兴趣，却一直以为是压力大。全息诊断提示抑郁症倾向，并伴有内分泌紊乱。她前往精神心理科就诊，确诊为中度抑郁症。经过系统治疗和心理疏导，情绪逐步恢复。赵女士说：“全息诊断让我意识到这不是简单的‘心情不好’，而是需要治疗的疾病。”",
    ),
    PatientCase(
        name = "陈先生",
        age = "45岁",
        content = "陈先生体检时未发现明显异常，但全息诊断提示肺结节风险及血脂偏高。他到医院做低剂量螺旋CT，确诊为右肺上叶6mm磨玻璃结节，同时血脂超标。医生建议定期随访，目前结节稳定。陈先生庆幸道：“全息诊断帮我发现了常规体检容易漏掉的问题，争取了宝贵的观察时间。”",
    ),
    PatientCase(
        name = "刘女士",
        age = "29岁",
        content = "刘女士月经不规律，担心影响未来生育。全息诊断提示子宫发育不良及子宫肥大可能。她到医院做详细妇科检查，确诊为子宫发育不良（幼稚子宫）并伴有子宫肥大。经过激素调理和定期复查，情况有所改善。刘女士说：“全息诊断让我正视了身体发出的信号，也为后续备孕争取了时间。”",
    ),
)
