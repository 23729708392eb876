package com.peltarix.cartpms;

public final class R {
    private R() {}

    public static final class array {
        public static final int Bar_hialarm_values = 2130903040;
        public static final int Bar_loalarm_values = 2130903041;
        public static final int Kpa_hialarm_values = 2130903042;
        public static final int Kpa_loalarm_values = 2130903043;
        public static final int Psi_hialarm_values = 2130903044;
        public static final int Psi_loalarm_values = 2130903045;
        public static final int car_format_values = 2130903046;
        public static final int planets_array = 2130903047;
        public static final int psi_format_values = 2130903048;
        public static final int reply_entries = 2130903049;
        public static final int reply_values = 2130903050;
        public static final int temp_alarm_values = 2130903051;
        public static final int temp_alarm_values_of = 2130903052;
        public static final int temp_format_values = 2130903053;

        private array() {}
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int purple_200 = 2131100219;
        public static final int purple_500 = 2131100220;
        public static final int purple_700 = 2131100221;
        public static final int teal_200 = 2131100235;
        public static final int teal_700 = 2131100236;
        public static final int white = 2131100242;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230823;
        public static final int ic_launcher_background = 2131230824;
        public static final int ic_launcher_foreground = 2131230825;
        public static final int lbox1 = 2131230833;
        public static final int lbox2 = 2131230834;
        public static final int lbox3 = 2131230835;
        public static final int lcar = 2131230836;
        public static final int lcarld = 2131230837;
        public static final int lcarldw = 2131230838;
        public static final int lcarlu = 2131230839;
        public static final int lcarluw = 2131230840;
        public static final int lcarrd = 2131230841;
        public static final int lcarrdw = 2131230842;
        public static final int lcarru = 2131230843;
        public static final int lcarruw = 2131230844;
        public static final int lmoto = 2131230845;
        public static final int lmotomd = 2131230846;
        public static final int lmotomdw = 2131230847;
        public static final int lmotomu = 2131230848;
        public static final int lmotomuw = 2131230849;
        public static final int lsetup = 2131230850;
        public static final int ltempw1 = 2131230851;
        public static final int ltempw2 = 2131230852;
        public static final int ltria = 2131230853;
        public static final int ltria_c01 = 2131230854;
        public static final int ltria_c02 = 2131230855;
        public static final int ltria_c03 = 2131230856;
        public static final int ltriald = 2131230857;
        public static final int ltriamu = 2131230858;
        public static final int ltriamuw = 2131230859;
        public static final int ltriard = 2131230860;
        public static final int ltriardw = 2131230861;
        public static final int ltrib = 2131230862;
        public static final int ltrib_c01 = 2131230863;
        public static final int ltrib_c02 = 2131230864;
        public static final int ltrib_c03 = 2131230865;
        public static final int ltriblu = 2131230866;
        public static final int ltribluw = 2131230867;
        public static final int ltribmd = 2131230868;
        public static final int ltribmdw = 2131230869;
        public static final int ltribru = 2131230870;
        public static final int ltribruw = 2131230871;
        public static final int ltriew1 = 2131230872;
        public static final int ltriew2 = 2131230873;
        public static final int ltrildw = 2131230874;
        public static final int menu_back = 2131230893;
        public static final int menu_p01 = 2131230894;
        public static final int menu_p02 = 2131230895;
        public static final int menu_p03 = 2131230896;
        public static final int menu_p04 = 2131230897;
        public static final int menu_p05 = 2131230898;
        public static final int menu_p06 = 2131230899;
        public static final int menu_p07 = 2131230900;
        public static final int menu_p08 = 2131230901;
        public static final int menu_p09 = 2131230902;
        public static final int pair = 2131230926;
        public static final int t4f01 = 2131230927;
        public static final int t4f02 = 2131230928;
        public static final int t4f03 = 2131230929;
        public static final int t4f04 = 2131230930;
        public static final int t4f05 = 2131230931;
        public static final int t4f06 = 2131230932;

        private drawable() {}
    }

    public static final class id {
        public static final int btf01 = 2131296354;
        public static final int btf02 = 2131296355;
        public static final int btf03 = 2131296356;
        public static final int btf04 = 2131296357;
        public static final int btf05 = 2131296358;
        public static final int btf06 = 2131296359;
        public static final int carTitle = 2131296364;
        public static final int carivMessage = 2131296365;
        public static final int carivSetup = 2131296366;
        public static final int carivicon1 = 2131296367;
        public static final int carld = 2131296368;
        public static final int carldI1 = 2131296369;
        public static final int carld_pf = 2131296370;
        public static final int carld_psi = 2131296371;
        public static final int carld_temp = 2131296372;
        public static final int carld_volt = 2131296373;
        public static final int carlu = 2131296374;
        public static final int carluI1 = 2131296375;
        public static final int carlu_pf = 2131296376;
        public static final int carlu_psi = 2131296377;
        public static final int carlu_temp = 2131296378;
        public static final int carlu_volt = 2131296379;
        public static final int carmessage = 2131296380;
        public static final int carrd = 2131296381;
        public static final int carrdI1 = 2131296382;
        public static final int carrd_pf = 2131296383;
        public static final int carrd_psi = 2131296384;
        public static final int carrd_temp = 2131296385;
        public static final int carrd_volt = 2131296386;
        public static final int carru = 2131296387;
        public static final int carruI1 = 2131296388;
        public static final int carru_pf = 2131296389;
        public static final int carru_psi = 2131296390;
        public static final int carru_temp = 2131296391;
        public static final int carru_volt = 2131296392;
        public static final int imageView = 2131296505;
        public static final int iv_p01 = 2131296517;
        public static final int iv_p02 = 2131296518;
        public static final int iv_p03 = 2131296519;
        public static final int iv_p04 = 2131296520;
        public static final int iv_p05 = 2131296521;
        public static final int iv_p06 = 2131296522;
        public static final int iv_p07 = 2131296523;
        public static final int iv_p08 = 2131296524;
        public static final int ivs_back = 2131296525;
        public static final int lbs_settings = 2131296530;
        public static final int ldpair = 2131296531;
        public static final int ltria_c01 = 2131296540;
        public static final int ltria_c02 = 2131296541;
        public static final int ltria_c03 = 2131296542;
        public static final int ltrib_c01 = 2131296543;
        public static final int ltrib_c02 = 2131296544;
        public static final int ltrib_c03 = 2131296545;
        public static final int lupair = 2131296546;
        public static final int mdpair = 2131296569;
        public static final int motoTitle = 2131296580;
        public static final int motoivMessage = 2131296581;
        public static final int motoivSetup = 2131296582;
        public static final int motoivicon1 = 2131296583;
        public static final int motomd = 2131296584;
        public static final int motomdI1 = 2131296585;
        public static final int motomd_pf = 2131296586;
        public static final int motomd_psi = 2131296587;
        public static final int motomd_temp = 2131296588;
        public static final int motomd_volt = 2131296589;
        public static final int motomessage = 2131296590;
        public static final int motomu = 2131296591;
        public static final int motomuI1 = 2131296592;
        public static final int motomu_pf = 2131296593;
        public static final int motomu_psi = 2131296594;
        public static final int motomu_temp = 2131296595;
        public static final int motomu_volt = 2131296596;
        public static final int mupair = 2131296621;
        public static final int rdpair = 2131296664;
        public static final int rupair = 2131296673;
        public static final int sw_sound = 2131296735;
        public static final int triaTitle = 2131296785;
        public static final int triaiv = 2131296786;
        public static final int triaivMessage = 2131296787;
        public static final int triaivSetup = 2131296788;
        public static final int triaivicon1 = 2131296789;
        public static final int trialu = 2131296790;
        public static final int trialuI1 = 2131296791;
        public static final int trialu_pf = 2131296792;
        public static final int trialu_psi = 2131296793;
        public static final int trialu_temp = 2131296794;
        public static final int trialu_volt = 2131296795;
        public static final int trialupair = 2131296796;
        public static final int triamd = 2131296797;
        public static final int triamdI1 = 2131296798;
        public static final int triamd_pf = 2131296799;
        public static final int triamd_psi = 2131296800;
        public static final int triamd_temp = 2131296801;
        public static final int triamd_volt = 2131296802;
        public static final int triamdpair = 2131296803;
        public static final int triamessage = 2131296804;
        public static final int triaru = 2131296806;
        public static final int triaruI1 = 2131296807;
        public static final int triaru_pf = 2131296808;
        public static final int triaru_psi = 2131296809;
        public static final int triaru_temp = 2131296810;
        public static final int triaru_volt = 2131296811;
        public static final int triarupair = 2131296812;
        public static final int tribTitle = 2131296813;
        public static final int tribiv = 2131296814;
        public static final int tribivMessage = 2131296815;
        public static final int tribivSetup = 2131296816;
        public static final int tribivicon1 = 2131296817;
        public static final int tribld = 2131296818;
        public static final int tribldI1 = 2131296819;
        public static final int tribld_pf = 2131296820;
        public static final int tribld_psi = 2131296821;
        public static final int tribld_temp = 2131296822;
        public static final int tribld_volt = 2131296823;
        public static final int tribldpair = 2131296824;
        public static final int tribmessage = 2131296825;
        public static final int tribmu = 2131296826;
        public static final int tribmuI1 = 2131296827;
        public static final int tribmu_pf = 2131296828;
        public static final int tribmu_psi = 2131296829;
        public static final int tribmu_temp = 2131296830;
        public static final int tribmu_volt = 2131296831;
        public static final int tribmupair = 2131296832;
        public static final int tribrd = 2131296833;
        public static final int tribrdI1 = 2131296834;
        public static final int tribrd_pf = 2131296835;
        public static final int tribrd_psi = 2131296836;
        public static final int tribrd_temp = 2131296837;
        public static final int tribrd_volt = 2131296838;
        public static final int tribrdpair = 2131296839;
        public static final int tv_m02 = 2131296840;
        public static final int tv_m03 = 2131296841;
        public static final int tv_m04 = 2131296842;
        public static final int tv_m05 = 2131296843;
        public static final int tv_m06 = 2131296844;
        public static final int tv_m08 = 2131296845;
        public static final int tv_p01 = 2131296846;
        public static final int tv_p02 = 2131296847;
        public static final int tv_p03 = 2131296848;
        public static final int tv_p04 = 2131296849;
        public static final int tv_p05 = 2131296850;
        public static final int tv_p06 = 2131296851;
        public static final int tv_p07 = 2131296852;
        public static final int tv_p08 = 2131296853;

        private id() {}
    }

    public static final class layout {
        public static final int activity_car = 2131492892;
        public static final int activity_main = 2131492893;
        public static final int activity_moto = 2131492894;
        public static final int activity_setup = 2131492895;
        public static final int activity_tri_aactivity = 2131492896;
        public static final int activity_tri_bactivity = 2131492897;
        public static final int simple_list_item01 = 2131492969;
        public static final int simple_list_item02 = 2131492970;
        public static final int simple_list_item03 = 2131492971;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static final int Car = 2131755008;
        public static final int ChTire_Select = 2131755009;
        public static final int ChTire_Title = 2131755010;
        public static final int Clear_Tire = 2131755011;
        public static final int Exit = 2131755013;
        public static final int Issue01 = 2131755014;
        public static final int Issue02 = 2131755015;
        public static final int Issue03 = 2131755016;
        public static final int Monitor_Title = 2131755017;
        public static final int Motorcycle = 2131755018;
        public static final int NeedRestart = 2131755019;
        public static final int Pair_Select = 2131755020;
        public static final int Pair_Title = 2131755021;
        public static final int Return = 2131755022;
        public static final int TireFail = 2131755023;
        public static final int Tricycle = 2131755024;
        public static final int WantToChType = 2131755025;
        public static final int app_name = 2131755054;
        public static final int cancel = 2131755058;
        public static final int pair = 2131755152;
        public static final int pair_err = 2131755153;
        public static final int pair_ok = 2131755154;
        public static final int pairing = 2131755155;
        public static final int pref_alarmconnect = 2131755161;
        public static final int pref_cartype = 2131755162;
        public static final int pref_format_temp = 2131755163;
        public static final int pref_format_tire = 2131755164;
        public static final int pref_function = 2131755165;
        public static final int pref_hialarmpsi = 2131755166;
        public static final int pref_hialarmtemp = 2131755167;
        public static final int pref_idpair = 2131755168;
        public static final int pref_loalarmbattery = 2131755169;
        public static final int pref_loalarmpsi = 2131755170;
        public static final int pref_popupmsg = 2131755171;
        public static final int pref_reset = 2131755172;
        public static final int pref_soundalarm = 2131755173;
        public static final int pref_system = 2131755174;
        public static final int pref_tirealarm = 2131755175;
        public static final int pref_tirech = 2131755176;
        public static final int pref_version = 2131755177;
        public static final int tire_change_ok = 2131755180;
        public static final int title_activity_settings = 2131755181;

        private string() {}
    }

    public static final class style {
        public static final int Theme_Cartpms = 2131821038;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
