package cn.cydania.medical;

public final class  R {

	private  R() {}

	public static final class array {
		public static int inquiry_example_questions=0x7f020000;

		private array() {}
	}

	public static final class drawable {
		public static int age_adolescent=0x7f070057;
		public static int age_child=0x7f070058;
		public static int age_elderly=0x7f070059;
		public static int age_middle_aged=0x7f07005a;
		public static int age_young_adult=0x7f07005b;
		public static int article_company=0x7f07005c;
		public static int article_diagnosis=0x7f07005d;
		public static int article_expert=0x7f07005e;
		public static int article_medicine=0x7f07005f;
		public static int assistant_figure=0x7f070060;
		public static int diagnosis_capture_medicine=0x7f070069;
		public static int diagnosis_capture_texture=0x7f07006a;
		public static int diagnosis_card_texture=0x7f07006b;
		public static int diagnosis_guide_face=0x7f07006c;
		public static int diagnosis_guide_left_ear=0x7f07006d;
		public static int diagnosis_guide_lower_lip=0x7f07006e;
		public static int diagnosis_guide_palate=0x7f07006f;
		public static int diagnosis_guide_right_ear=0x7f070070;
		public static int diagnosis_guide_tongue=0x7f070071;
		public static int diagnosis_guide_tongue_bottom=0x7f070072;
		public static int diagnosis_guide_upper_lip=0x7f070073;
		public static int diagnosis_overlay_face=0x7f070074;
		public static int diagnosis_overlay_left_ear=0x7f070075;
		public static int diagnosis_overlay_lower_lip=0x7f070076;
		public static int diagnosis_overlay_palate=0x7f070077;
		public static int diagnosis_overlay_right_ear=0x7f070078;
		public static int diagnosis_overlay_tongue=0x7f070079;
		public static int diagnosis_overlay_tongue_bottom=0x7f07007a;
		public static int diagnosis_overlay_upper_lip=0x7f07007b;
		public static int diagnosis_portrait=0x7f07007c;
		public static int home_card_texture=0x7f07007d;
		public static int home_header_cloud=0x7f07007e;
		public static int home_header_herbs=0x7f07007f;
		public static int home_header_moon=0x7f070080;
		public static int home_header_title=0x7f070081;
		public static int home_portrait_ai_consult=0x7f070082;
		public static int home_portrait_holographic_diagnosis=0x7f070083;
		public static int hopesen=0x7f070084;
		public static int ic_launcher_background=0x7f07008b;
		public static int ic_launcher_foreground=0x7f07008c;
		public static int ic_preview_speaker=0x7f07008d;
		public static int icon=0x7f07008e;
		public static int inquiry_assistant=0x7f07008f;
		public static int inquiry_mountains=0x7f070090;
		public static int triage_depression=0x7f0700a0;
		public static int triage_female=0x7f0700a1;
		public static int triage_genitourinary_portrait=0x7f0700a2;
		public static int triage_gynecology_portrait=0x7f0700a3;
		public static int triage_heart=0x7f0700a4;
		public static int triage_hemorrhoid=0x7f0700a5;
		public static int triage_hypertension=0x7f0700a6;
		public static int triage_lipid=0x7f0700a7;
		public static int triage_lung=0x7f0700a8;
		public static int triage_male=0x7f0700a9;
		public static int triage_symptom=0x7f0700aa;
		public static int triage_toxoplasma=0x7f0700ab;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher=0x7f0c0000;
		public static int ic_launcher_round=0x7f0c0001;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name=0x7f0d001e;
		public static int inquiry_disclaimer=0x7f0d002d;
		public static int inquiry_example_questions_title=0x7f0d002e;
		public static int inquiry_welcome_message=0x7f0d002f;

		private string() {}
	}

	public static final class style {
		public static int Theme_Medical=0x7f0e010d;

		private style() {}
	}

	public static final class xml {
		public static int backup_rules=0x7f100000;
		public static int data_extraction_rules=0x7f100001;
		public static int network_security_config=0x7f100002;

		private xml() {}
	}
}
