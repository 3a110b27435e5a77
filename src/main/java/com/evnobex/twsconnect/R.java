package com.evnobex.twsconnect;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int portrait_only=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int bgray_new=0x7f020000;
        public static final int bgreen=0x7f020001;
        public static final int bgreen_new=0x7f020002;
        public static final int bred=0x7f020003;
        public static final int bred_new=0x7f020004;
        public static final int defaultbg=0x7f020005;
        public static final int ellipse=0x7f020006;
        public static final int grayperson=0x7f020007;
        public static final int ic_action_search=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int ic_menu_preferences=0x7f02000a;
        public static final int offline=0x7f02000b;
        public static final int online=0x7f02000c;
        public static final int problem=0x7f02000d;
        public static final int twslogo=0x7f02000e;
        public static final int woodtexturebg=0x7f02000f;
    }
    public static final class id {
        public static final int Button01=0x7f09001b;
        public static final int ImageView01=0x7f090018;
        public static final int ScrollView01=0x7f090019;
        public static final int TextView01=0x7f09001a;
        public static final int action_settings=0x7f090024;
        public static final int beginButton=0x7f090007;
        public static final int beginEndButtonsLayout=0x7f090006;
        public static final int beginEndLandLayout=0x7f090016;
        public static final int breakButton=0x7f09000a;
        public static final int breakMealLandLayout=0x7f090017;
        public static final int buttonsLandLayout=0x7f090015;
        public static final int companyLogo=0x7f09000f;
        public static final int companyName=0x7f090001;
        public static final int dateTime=0x7f090002;
        public static final int endButton=0x7f090008;
        public static final int imageView=0x7f090011;
        public static final int imageView001=0x7f09000d;
        public static final int imgOnlineStatus=0x7f090010;
        public static final int mealBreakButtonsLayout=0x7f090009;
        public static final int mealButton=0x7f09000b;
        public static final int menu_settings=0x7f090023;
        public static final int password=0x7f090005;
        public static final int prefsButton=0x7f090000;
        public static final int punchURL=0x7f09000c;
        public static final int saveSettings=0x7f090021;
        public static final int surfaceView1=0x7f09000e;
        public static final int textView1=0x7f09001c;
        public static final int textView2=0x7f09001e;
        public static final int textView3=0x7f090020;
        public static final int toggleCamera=0x7f09001f;
        public static final int txtAvailableUsers=0x7f090012;
        public static final int typedCompanyID=0x7f09001d;
        public static final int userName=0x7f090004;
        public static final int userPassButtonsLandLayout=0x7f090013;
        public static final int userPassLandLayout=0x7f090014;
        public static final int usernamePasswordLayout=0x7f090003;
        public static final int usersList=0x7f090022;
    }
    public static final class layout {
        public static final int activity_add_contact=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int custom_dialog=0x7f030002;
        public static final int settings_view=0x7f030003;
        public static final int splash=0x7f030004;
    }
    public static final class menu {
        /** Menu resources
         */
        public static final int activity_main=0x7f080000;
        public static final int add_contact=0x7f080001;
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int app_desc=0x7f060001;
        public static final int app_name=0x7f060002;
        public static final int beginButton=0x7f060003;
        public static final int breakButton=0x7f060004;
        public static final int endButton=0x7f060005;
        public static final int hello_world=0x7f060006;
        public static final int imageviewDescription=0x7f060007;
        public static final int logoDescription=0x7f060008;
        public static final int mealButton=0x7f060009;
        public static final int menu_settings=0x7f06000a;
        public static final int passwordHint=0x7f06000b;
        public static final int title_activity_add_contact=0x7f06000c;
        public static final int title_activity_main=0x7f06000d;
        public static final int usernameHint=0x7f06000e;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
