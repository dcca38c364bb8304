package upmc.tdc.ems.emsnavigator;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int hide_view_animation = 2130771997;
        public static final int show_view_animation = 2130772011;

        private anim() {
        }
    }

    public static final class array {
        public static final int camera_disabled_hospital_names = 2130903040;
        public static final int camera_hospital_names = 2130903041;
        public static final int job_title_array = 2130903042;
        public static final int states_array = 2130903043;

        private array() {
        }
    }

    public static final class attr {
        public static final int default_screen = 2130968952;

        private attr() {
        }
    }

    public static final class color {
        public static final int Focused_Stroke = 2131099648;
        public static final int Gradient_Button_Dark = 2131099649;
        public static final int Gradient_Button_Light = 2131099650;
        public static final int Normal_Stroke = 2131099651;
        public static final int Pressed_Stroke = 2131099652;
        public static final int background1 = 2131099682;
        public static final int background10 = 2131099683;
        public static final int background11 = 2131099684;
        public static final int background4 = 2131099685;
        public static final int background5 = 2131099686;
        public static final int background6 = 2131099687;
        public static final int background7 = 2131099688;
        public static final int background9 = 2131099689;
        public static final int foreground1 = 2131099761;
        public static final int foreground3 = 2131099762;
        public static final int foreground4 = 2131099763;
        public static final int foreground5 = 2131099764;
        public static final int foreground6 = 2131099765;
        public static final int foreground7 = 2131099766;
        public static final int list_separater = 2131099771;
        public static final int title_separator = 2131100417;
        public static final int title_text = 2131100418;
        public static final int title_text_alt = 2131100419;

        private color() {
        }
    }

    public static final class dimen {
        public static final int Button_Corner = 2131165184;
        public static final int Focused_Stroke = 2131165185;
        public static final int Normal_Stroke = 2131165186;
        public static final int Pressed_Stroke = 2131165187;
        public static final int text_size_large = 2131165955;
        public static final int text_size_medium = 2131165956;
        public static final int text_size_small = 2131165957;
        public static final int text_size_small2 = 2131165958;
        public static final int text_size_xlarge = 2131165959;
        public static final int text_size_xsmall = 2131165960;
        public static final int title_height = 2131165961;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int app_icon = 2131230839;
        public static final int bottom_shadow = 2131230842;
        public static final int btn_bg_pressed = 2131230843;
        public static final int btn_bg_selected = 2131230844;
        public static final int calculator = 2131230853;
        public static final int calculator_list = 2131230854;
        public static final int camera_shutter_disabled = 2131230855;
        public static final int camera_shutter_enabled = 2131230856;
        public static final int camera_shutter_src = 2131230857;
        public static final int gradient_background = 2131230884;
        public static final int gradient_button = 2131230885;
        public static final int hide_arrow = 2131230886;
        public static final int home_button_camera = 2131230887;
        public static final int home_button_drugs = 2131230888;
        public static final int home_button_hospital = 2131230889;
        public static final int home_button_location = 2131230890;
        public static final int home_button_protocols = 2131230891;
        public static final int home_button_tools = 2131230892;
        public static final int ic_calculator = 2131230894;
        public static final int ic_calculator_list = 2131230895;
        public static final int ic_calculator_list_pressed = 2131230896;
        public static final int ic_calculator_list_selected = 2131230897;
        public static final int ic_calculator_pressed = 2131230898;
        public static final int ic_calculator_selected = 2131230899;
        public static final int ic_camera = 2131230900;
        public static final int ic_camera_pressed = 2131230901;
        public static final int ic_camera_selected = 2131230902;
        public static final int ic_drugs = 2131230905;
        public static final int ic_drugs_pressed = 2131230906;
        public static final int ic_drugs_selected = 2131230907;
        public static final int ic_external = 2131230908;
        public static final int ic_gps = 2131230909;
        public static final int ic_gps_tracking = 2131230910;
        public static final int ic_hospitals = 2131230911;
        public static final int ic_hospitals_details = 2131230912;
        public static final int ic_hospitals_pressed = 2131230913;
        public static final int ic_hospitals_purple = 2131230914;
        public static final int ic_hospitals_selected = 2131230915;
        public static final int ic_location = 2131230917;
        public static final int ic_location_pressed = 2131230918;
        public static final int ic_location_selected = 2131230919;
        public static final int ic_medcommand_pressed = 2131230923;
        public static final int ic_menu_about = 2131230924;
        public static final int ic_menu_location = 2131230925;
        public static final int ic_menu_medcommand = 2131230926;
        public static final int ic_menu_quickcall = 2131230927;
        public static final int ic_menu_settings = 2131230928;
        public static final int ic_menu_sync = 2131230929;
        public static final int ic_protocols = 2131230934;
        public static final int ic_protocols_pressed = 2131230935;
        public static final int ic_protocols_selected = 2131230936;
        public static final int ic_quickcall_pressed = 2131230937;
        public static final int ic_send_coordinates = 2131230939;
        public static final int ic_tools = 2131230940;
        public static final int ic_tools_pressed = 2131230941;
        public static final int ic_tools_selected = 2131230942;
        public static final int ic_warning = 2131230943;
        public static final int icon = 2131230944;
        public static final int location_tracking = 2131230945;
        public static final int location_tracking_toggle = 2131230946;
        public static final int pin = 2131231018;
        public static final int rounded_textview = 2131231019;
        public static final int selectable_text_color_1 = 2131231020;
        public static final int separator = 2131231021;
        public static final int show_arrow = 2131231022;
        public static final int splash_screen = 2131231023;
        public static final int tab_divider = 2131231024;
        public static final int tdclogo = 2131231025;
        public static final int title_background_gradient = 2131231027;
        public static final int title_button = 2131231028;
        public static final int title_home = 2131231029;
        public static final int title_home_alt = 2131231030;
        public static final int title_home_default = 2131231031;
        public static final int top_shadow = 2131231034;
        public static final int upmclogofull = 2131231035;
        public static final int upmcmed = 2131231036;

        private drawable() {
        }
    }

    public static final class id {
        public static final int DrugsGroupListView = 2131296260;
        public static final int DrugsSearchEditText = 2131296261;
        public static final int ImageView01 = 2131296263;
        public static final int ImageView03 = 2131296264;
        public static final int aboutMenuItem = 2131296274;
        public static final int calculateParam1EditText = 2131296363;
        public static final int calculateParam2EditText = 2131296364;
        public static final int calculateParam3EditText = 2131296365;
        public static final int calculateParam4EditText = 2131296366;
        public static final int calculateResultsTextView = 2131296367;
        public static final int calculator = 2131296368;
        public static final int calculator2 = 2131296369;
        public static final int calculatorButton = 2131296370;
        public static final int cameraBottomlinearLayout = 2131296372;
        public static final int cameraEkgTextView = 2131296373;
        public static final int cameraHospitalTextView = 2131296374;
        public static final int cameraPreviewImageView = 2131296375;
        public static final int cameraRelativeLayout = 2131296376;
        public static final int cameraToplinearLayout = 2131296377;
        public static final int camera_preview_framelayout = 2131296378;
        public static final int camera_retakepicture_button = 2131296379;
        public static final int camera_send_picture_button = 2131296380;
        public static final int camera_takepicture_button = 2131296381;
        public static final int cellLayout1Image1 = 2131296384;
        public static final int cellLayout1Text1 = 2131296385;
        public static final int cellLayout2ImageView1 = 2131296386;
        public static final int cellLayout2TextView01 = 2131296387;
        public static final int cellLayout2TextView02 = 2131296388;
        public static final int contactEntryImage = 2131296410;
        public static final int contactEntryText = 2131296411;
        public static final int divider1 = 2131296446;
        public static final int divider2 = 2131296447;
        public static final int drugCalculateButton = 2131296457;
        public static final int drugCalculatorHeaderTextView = 2131296458;
        public static final int drugCalculatorResetbutton = 2131296459;
        public static final int drugInfoTableLayout = 2131296460;
        public static final int drugInfoTitle1TextView = 2131296461;
        public static final int drugInfoTitle2TextView = 2131296462;
        public static final int enablePinButton = 2131296471;
        public static final int expandButton = 2131296477;
        public static final int expandable_list_header2_text1 = 2131296479;
        public static final int expandable_list_header_text1 = 2131296480;
        public static final int expandable_list_header_text2 = 2131296481;
        public static final int expandable_list_item1 = 2131296482;
        public static final int expandable_list_item2 = 2131296483;
        public static final int expandable_list_item2_image1 = 2131296484;
        public static final int expandable_list_item2_text1 = 2131296485;
        public static final int home_btn_feature_camera = 2131296516;
        public static final int home_btn_feature_drugs = 2131296517;
        public static final int home_btn_feature_hospitals = 2131296518;
        public static final int home_btn_feature_location = 2131296519;
        public static final int home_btn_feature_protocols = 2131296520;
        public static final int home_btn_feature_tools = 2131296521;
        public static final int hospitalDetailsHeaderTextView1 = 2131296524;
        public static final int hospitalDetailsHeaderTextView2 = 2131296525;
        public static final int hospitalDetailsImageView = 2131296526;
        public static final int hospitalDetailsTextView1 = 2131296527;
        public static final int hospitalDetailsTextView2 = 2131296528;
        public static final int hospitalDetailsTextView3 = 2131296529;
        public static final int hospitalDetailsTextView4 = 2131296530;
        public static final int hospitalDetailsTextView5 = 2131296531;
        public static final int hospitalSearchEditText = 2131296532;
        public static final int hospitalsIndexListView = 2131296533;
        public static final int hospitalsUpdateCategoriesMenuItem = 2131296534;
        public static final int imageView1 = 2131296543;
        public static final int imageView2 = 2131296544;
        public static final int itemButtonsLinearLayout = 2131296552;
        public static final int itemChooserListView = 2131296553;
        public static final int itemRadioButton = 2131296554;
        public static final int itemUsernameTextView = 2131296555;
        public static final int itemsCancelButton = 2131296557;
        public static final int itemsOkButton = 2131296558;
        public static final int linearLayout2 = 2131296570;
        public static final int list_group_header_title = 2131296572;
        public static final int locationLinearLayout = 2131296574;
        public static final int map = 2131296576;
        public static final int mapTextView1 = 2131296577;
        public static final int mapTextView4 = 2131296578;
        public static final int mapTextView5 = 2131296579;
        public static final int mapTextView6 = 2131296580;
        public static final int mapTextView7 = 2131296581;
        public static final int mapTextView8 = 2131296582;
        public static final int mapTextView9 = 2131296583;
        public static final int medicalCommandMenuItem = 2131296609;
        public static final int myLocationMenuItem = 2131296644;
        public static final int navigateButton = 2131296645;
        public static final int optionalTextView = 2131296667;
        public static final int protocolsAemtExpandableListView = 2131296688;
        public static final int protocolsAlsExpandableListView = 2131296689;
        public static final int protocolsBlsExpandableListView = 2131296690;
        public static final int protocolsCctExpandableListView = 2131296691;
        public static final int protocolsTabHost = 2131296692;
        public static final int quickCallMenuItem = 2131296693;
        public static final int refToolsIndexListView = 2131296697;
        public static final int refToolsWebView = 2131296698;
        public static final int registerDevEditText1 = 2131296699;
        public static final int registerDevEditText2 = 2131296700;
        public static final int registerDevEditText3 = 2131296701;
        public static final int registerDevEditText4 = 2131296702;
        public static final int registerDevEditText5 = 2131296703;
        public static final int registerDevEditText6 = 2131296704;
        public static final int registerDevEditText7 = 2131296705;
        public static final int registerDevEditText8 = 2131296706;
        public static final int registerDevSubmitButton = 2131296707;
        public static final int settingEditText1 = 2131296753;
        public static final int settingsListView = 2131296754;
        public static final int settingsMenuItem = 2131296755;
        public static final int settingsSubmitButton = 2131296756;
        public static final int submitCoordinatesButton = 2131296793;
        public static final int tab1 = 2131296796;
        public static final int tab2 = 2131296797;
        public static final int tab3 = 2131296798;
        public static final int tab4 = 2131296799;
        public static final int tabTextView = 2131296801;
        public static final int tableRow3 = 2131296802;
        public static final int title_container = 2131296836;
        public static final int title_text = 2131296838;
        public static final int webView1 = 2131296865;

        private id() {
        }
    }

    public static final class integer {
        public static final int matomo_site_id = 2131361837;

        private integer() {
        }
    }

    public static final class layout {
        public static final int cell_layout_1 = 2131492892;
        public static final int cell_layout_2 = 2131492893;
        public static final int contact_entry = 2131492894;
        public static final int dashboardabout = 2131492896;
        public static final int dashboardcamera = 2131492897;
        public static final int dashboarddrugcalculator = 2131492898;
        public static final int dashboarddrugs = 2131492899;
        public static final int dashboarddrugsindex = 2131492900;
        public static final int dashboardhome = 2131492901;
        public static final int dashboardhospitaldetails = 2131492902;
        public static final int dashboardhospitals = 2131492903;
        public static final int dashboardlocations = 2131492904;
        public static final int dashboardprotocols = 2131492905;
        public static final int dashboardprotocolsindex = 2131492906;
        public static final int dashboardreftools = 2131492907;
        public static final int dashboardreftoolsindex = 2131492908;
        public static final int dashboardsettings = 2131492909;
        public static final int dashboardsettingsmc = 2131492910;
        public static final int dashboardsettingsqc = 2131492911;
        public static final int dashboardsettingsrd = 2131492912;
        public static final int dashboardsplashscreen = 2131492913;
        public static final int expandable_list_header = 2131492929;
        public static final int expandable_list_header2 = 2131492930;
        public static final int expandable_list_item = 2131492931;
        public static final int expandable_list_item2 = 2131492932;
        public static final int item_cell_layout = 2131492933;
        public static final int itemchooseractivity = 2131492934;
        public static final int list_group_header = 2131492935;
        public static final int list_header = 2131492936;
        public static final int tab_layout1 = 2131492998;

        private layout() {
        }
    }

    public static final class menu {
        public static final int homemenu = 2131623936;
        public static final int hospitalsmenu = 2131623937;

        private menu() {
        }
    }

    public static final class string {
        public static final int alerts_url = 2131755035;
        public static final int app_name = 2131755037;
        public static final int description_home = 2131755067;
        public static final int description_track = 2131755068;
        public static final int device_regestered_email = 2131755069;
        public static final int device_regestered_id = 2131755070;
        public static final int device_regestered_number = 2131755071;
        public static final int drugs_update_url = 2131755072;
        public static final int google_apikey = 2131755078;
        public static final int hospitals_update_url = 2131755080;
        public static final int images_url = 2131755082;
        public static final int job_spinner_prompt = 2131755084;
        public static final int maps_development_apikey = 2131755100;
        public static final int maps_production_apikey = 2131755101;
        public static final int matomo_url = 2131755124;
        public static final int menu_home_about = 2131755125;
        public static final int menu_home_medical_command = 2131755126;
        public static final int menu_home_mylocation = 2131755127;
        public static final int menu_home_quick_call = 2131755128;
        public static final int menu_home_settings = 2131755129;
        public static final int menu_hospitals_update_cat = 2131755130;
        public static final int menu_location_navigate = 2131755131;
        public static final int server_password = 2131755203;
        public static final int server_username = 2131755204;
        public static final int state_spinner_prompt = 2131755207;
        public static final int thumbnail_title_feature1 = 2131755209;
        public static final int thumbnail_title_feature2 = 2131755210;
        public static final int thumbnail_title_feature4 = 2131755211;
        public static final int thumbnail_title_feature5 = 2131755212;
        public static final int thumbnail_title_feature6 = 2131755213;
        public static final int thumbnail_title_feature7 = 2131755214;
        public static final int title_about = 2131755215;
        public static final int title_feature10 = 2131755216;
        public static final int title_feature11 = 2131755217;
        public static final int title_feature12 = 2131755218;
        public static final int title_feature13 = 2131755219;
        public static final int title_feature15 = 2131755220;
        public static final int title_feature16 = 2131755221;
        public static final int title_feature17 = 2131755222;
        public static final int title_feature18 = 2131755223;
        public static final int title_feature19 = 2131755224;
        public static final int title_feature2 = 2131755225;
        public static final int title_feature20 = 2131755226;
        public static final int title_feature21 = 2131755227;
        public static final int title_feature22 = 2131755228;
        public static final int title_feature23 = 2131755229;
        public static final int title_feature6 = 2131755230;
        public static final int title_feature7 = 2131755231;
        public static final int title_feature8 = 2131755232;
        public static final int title_feature9 = 2131755233;
        public static final int title_home = 2131755234;
        public static final int users_url = 2131755235;

        private string() {
        }
    }

    public static final class style {
        public static final int HomeButton = 2131820828;
        public static final int ListSeparator = 2131820829;
        public static final int Theme_D1 = 2131821082;
        public static final int TitleBar = 2131821274;
        public static final int TitleBarAction = 2131821275;
        public static final int TitleBarSeparator = 2131821276;
        public static final int TitleBarText = 2131821277;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] MultiScrollViewer = {R.attr.default_screen};
        public static final int MultiScrollViewer_default_screen = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131951616;

        private xml() {
        }
    }
}
