package com.velnolix.base.zenlefen_mobile;

public final class R {

    public static final class color {
        public static int MBBannerTituloCor = 2131099649;
        public static int MBBotaoPadraoCorDesativado = 2131099653;
        public static int MBBotaoPadraoCorNormal = 2131099654;
        public static int MBBotaoPadraoCorSelecionado = 2131099655;
        public static int MBBotaoPadraoTextoCorNormal = 2131099656;
        public static int MBBotaoPadraoTextoCorSelecionado = 2131099657;
        public static int MBBotaoTextoPadraoCorNormal = 2131099658;
        public static int MBBotaoTextoPadraoSelecionado = 2131099659;
        public static int MBColorAccent = 2131099664;
        public static int MBDescricaoCor = 2131099668;
        public static int MBIcoPadrao = 2131099674;
        public static int MBListaCelulaTituloCor = 2131099703;
        public static int MBListaVaziaTituloCor = 2131099705;
        public static int MBNavegacaoFundo = 2131099706;
        public static int MBNavegacaoMenuIcone = 2131099707;
        public static int MBNavegacaoMenuTexto = 2131099708;
        public static int MBNavegacaoTituloCor = 2131099709;
        public static int MBPagamentoValorDescontoDescricaoCor = 2131099710;
        public static int MBPagamentoValorDescricaoCor = 2131099711;
        public static int MBPagamentoValorTitulo1Cor = 2131099712;
        public static int MBPagamentoValorTitulo2Cor = 2131099713;
        public static int MBPagamentoValorTituloCor = 2131099714;
        public static int MBRippleColor = 2131099715;
        public static int MBStatusBar = 2131099716;
        public static int MBSubtituloCor = 2131099717;
        public static int MBTitulo2Cor = 2131099720;
        public static int MBTituloCor = 2131099721;
        public static int velnolixNeutra100 = 2131099749;
        public static int velnolixNeutra200 = 2131099750;
        public static int velnolixNeutra400 = 2131099751;
        public static int velnolixNeutra600 = 2131099752;
        public static int backgroundColor = 2131099755;
        public static int colorFloatActionButton = 2131099779;
        public static int colorFloatActionButtonContrast = 2131099780;
        public static int colorPrimary = 2131099781;
        public static int colorPrimaryContrast = 2131099782;
        public static int colorPrimaryDark = 2131099783;
        public static int colorSecundary = 2131099784;
        public static int colorSecundaryContrast = 2131099785;
        public static int colorTertiary = 2131099786;
        public static int colorTertiaryContrast = 2131099787;
        public static int fundo_actionbar = 2131099862;
        public static int fundo_botao_selecionado = 2131099863;
        public static int fundo_statusbar = 2131099864;
        public static int texto_secao = 2131100548;

        private color() {
        }
    }

    public static final class dimen {
        public static int MBBotaoMenorPadraoAltura = 2131165184;
        public static int MBBotaoPadraoAltura = 2131165185;
        public static int MBBotaoPadraoRaio = 2131165186;
        public static int MBCampoTextoPadraoAltura = 2131165188;
        public static int MBCampoTextoPadraoRaio = 2131165189;
        public static int mb_extra_grande = 2131165792;
        public static int mb_grande = 2131165793;
        public static int mb_grande_2 = 2131165794;
        public static int mb_grande_3 = 2131165795;
        public static int mb_medio = 2131165796;
        public static int mb_medio_2 = 2131165797;
        public static int mb_medio_3 = 2131165798;
        public static int mb_pequeno = 2131165799;
        public static int mb_pequeno_2 = 2131165800;
        public static int mb_pequeno_3 = 2131165801;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230917;
        public static int ic_launcher_foreground = 2131230918;
        public static int launch_background = 2131230930;

        private drawable() {
        }
    }

    public static final class font {
        public static int botao = 2131296256;
        public static int font = 2131296263;
        public static int lato_bold = 2131296264;
        public static int lato_medium = 2131296265;
        public static int opensans_bold = 2131296267;
        public static int opensans_light = 2131296268;
        public static int opensans_regular = 2131296269;
        public static int opensans_semibold = 2131296270;
        public static int pagamento = 2131296271;
        public static int poly_italic = 2131296272;
        public static int quicksand_bold = 2131296273;
        public static int quicksand_italic = 2131296274;
        public static int quicksand_regular = 2131296275;
        public static int rosario_bold = 2131296276;
        public static int rosario_bold_italic = 2131296277;
        public static int rosario_regular = 2131296278;
        public static int texto = 2131296279;
        public static int titulo = 2131296280;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_notification = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessToken = 2131951643;
        public static int app_name = 2131951652;
        public static int applicationId = 2131951655;
        public static int base_url_wps = 2131951657;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951675;
        public static int com_google_firebase_crashlytics_version_control_info = 2131951676;
        public static int deeplink_host = 2131951719;
        public static int deeplink_scheme = 2131951720;
        public static int default_web_client_id = 2131951721;
        public static int demo_base_url_wps = 2131951723;
        public static int demo_wps_api_key = 2131951724;
        public static int facebook_app_id = 2131951730;
        public static int facebook_client_token = 2131951731;
        public static int fb_login_protocol_scheme = 2131951735;
        public static int gcm_defaultSenderId = 2131951737;
        public static int google_api_key = 2131951738;
        public static int google_app_id = 2131951739;
        public static int google_crash_reporting_api_key = 2131951740;
        public static int google_storage_bucket = 2131951741;
        public static int mId = 2131951773;
        public static int project_id = 2131952229;
        public static int senderId = 2131952234;
        public static int serverUrl = 2131952235;
        public static int title_activity_main = 2131952240;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017163;
        public static int AppTheme_AppBarOverlay = 2132017164;
        public static int AppTheme_NoActionBar = 2132017165;
        public static int AppTheme_PopupOverlay = 2132017166;
        public static int LaunchTheme = 2132017447;
        public static int MBAppTheme_MBNavegacaoTitulo = 2132017469;
        public static int MBAvisoDescricao = 2132017481;
        public static int MBBannerTitulo = 2132017482;
        public static int MBBarraNavegacao = 2132017483;
        public static int MBBotaoIcoPadrao = 2132017485;
        public static int MBBotaoIcoTextoPadrao = 2132017486;
        public static int MBBotaoPadrao = 2132017489;
        public static int MBBotaoTextoPadrao = 2132017491;
        public static int MBDescricao = 2132017499;
        public static int MBDivisoria = 2132017500;
        public static int MBListaCelulaTitulo = 2132017510;
        public static int MBListaVaziaTitulo = 2132017511;
        public static int MBPagamentoValorDescontoDescricao = 2132017512;
        public static int MBPagamentoValorDescricao = 2132017513;
        public static int MBPagamentoValorErroDescricao = 2132017514;
        public static int MBPagamentoValorTitulo = 2132017515;
        public static int MBPagamentoValorTitulo1 = 2132017516;
        public static int MBPagamentoValorTitulo2 = 2132017517;
        public static int MBSubtitulo = 2132017518;
        public static int MBTitulo = 2132017519;
        public static int MBTitulo1 = 2132017520;
        public static int MBTitulo2 = 2132017521;
        public static int NormalTheme = 2132017588;

        private style() {
        }
    }

    private R() {
    }
}
