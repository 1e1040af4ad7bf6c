package com.fendalia.myproblem;

public final class R {

    public static final class attr {
        public static int colorDepartmentAdmin = 2130903290;
        public static int colorDepartmentMaintenance = 2130903291;
        public static int colorDepartmentRH = 2130903292;
        public static int colorProblemBackground = 2130903326;
        public static int colorProblemSurface = 2130903327;
        public static int colorProblemText = 2130903328;
        public static int colorProblemTextSecondary = 2130903329;
        public static int colorStatusEnCours = 2130903335;
        public static int colorStatusNonTraite = 2130903336;
        public static int colorStatusResolu = 2130903337;

        private attr() {
        }
    }

    public static final class color {
        public static int background = 2131034141;
        public static int department_admin = 2131034160;
        public static int department_maintenance = 2131034161;
        public static int department_rh = 2131034162;
        public static int error = 2131034205;
        public static int primary = 2131034868;
        public static int primary_dark = 2131034869;
        public static int primary_variant = 2131034878;
        public static int secondary = 2131034881;
        public static int secondary_variant = 2131034886;
        public static int status_en_cours = 2131034887;
        public static int status_non_traite = 2131034888;
        public static int status_resolu = 2131034889;
        public static int success = 2131034890;
        public static int surface = 2131034891;
        public static int surface_variant = 2131034892;
        public static int text_on_primary = 2131034899;
        public static int text_on_secondary = 2131034900;
        public static int text_primary = 2131034901;
        public static int text_secondary = 2131034902;
        public static int warning = 2131034905;

        private color() {
        }
    }

    public static final class drawable {
        public static int asfoura = 2131165304;
        public static int bg_department_tag = 2131165307;
        public static int bg_status_tag = 2131165308;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int logo = 2131165343;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_logout = 2131230783;
        public static int action_refresh = 2131230789;
        public static int action_theme_set = 2131230791;
        public static int audioCardView = 2131230807;
        public static int audioControlLayout = 2131230808;
        public static int audioProgressBar = 2131230809;
        public static int btnCapturePhoto = 2131230827;
        public static int btnEnvoyer = 2131230828;
        public static int btnLogin = 2131230829;
        public static int btnPlayPause = 2131230830;
        public static int btnRecordAudio = 2131230831;
        public static int btnUpdateStatus = 2131230832;
        public static int btnVoirProblemes = 2131230833;
        public static int etDescription = 2131230916;
        public static int etPassword = 2131230917;
        public static int etResolutionNote = 2131230918;
        public static int etUsername = 2131230919;
        public static int fabAddProblem = 2131230923;
        public static int imageView = 2131230963;
        public static int ivAudio = 2131230972;
        public static int ivPhoto = 2131230973;
        public static int main = 2131230987;
        public static int photoCardView = 2131231096;
        public static int photoProgressBar = 2131231097;
        public static int progressBar = 2131231102;
        public static int rbAdmin = 2131231107;
        public static int rbDark = 2131231108;
        public static int rbEnCours = 2131231109;
        public static int rbLight = 2131231110;
        public static int rbMaintenance = 2131231111;
        public static int rbNonTraite = 2131231112;
        public static int rbRH = 2131231113;
        public static int rbResolu = 2131231114;
        public static int rbSystem = 2131231115;
        public static int recyclerViewProblems = 2131231117;
        public static int resolutionLayout = 2131231119;
        public static int rgDestinataire = 2131231121;
        public static int rgStatus = 2131231122;
        public static int rgTheme = 2131231123;
        public static int seekBarAudio = 2131231150;
        public static int statusUpdateLayout = 2131231187;
        public static int swipeRefreshLayout = 2131231193;
        public static int switchAnonyme = 2131231194;
        public static int tabLayout = 2131231195;
        public static int tilResolutionNote = 2131231226;
        public static int toolbar = 2131231232;
        public static int tvAudioDuration = 2131231247;
        public static int tvAudioLabel = 2131231248;
        public static int tvCreatedAt = 2131231249;
        public static int tvCreatedBy = 2131231250;
        public static int tvDate = 2131231251;
        public static int tvDepartment = 2131231252;
        public static int tvDescription = 2131231253;
        public static int tvEmptyState = 2131231254;
        public static int tvLoginHelp = 2131231255;
        public static int tvPhotoLabel = 2131231256;
        public static int tvResolutionNote = 2131231257;
        public static int tvResolvedAt = 2131231258;
        public static int tvResolvedBy = 2131231259;
        public static int tvStatus = 2131231260;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_problem_detail = 2131427357;
        public static int activity_problem_list = 2131427358;
        public static int activity_problem_post = 2131427359;
        public static int activity_theme_settings = 2131427360;
        public static int item_problem = 2131427379;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_problem_list = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyProblem = 2131821172;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}
