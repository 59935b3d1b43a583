package com.teltavio.cellfinder;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int cell_finder_banner = 2131165314;
        public static int cell_finder_icon_foreground = 2131165315;
        public static int cell_finder_premium_banner = 2131165316;
        public static int premium_input = 2131165415;
        public static int premium_login_button = 2131165416;
        public static int premium_login_card = 2131165417;
        public static int premium_pill = 2131165418;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() { }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034857;
        public static int cell_finder_icon_background = 2131034160;

        private color() { }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() { }
    }

    public static final class style {
        public static int Base_Theme_CellFinder = 2131755097;
        public static int Theme_CellFinder = 2131755554;

        private style() { }
    }

    public static final class id {
        public static int main = 2131230971;

        public static int changePasswordButton = 2131230832;
        public static int changePasswordStatus = 2131230833;
        public static int cellFinderTile = 2131230823;
        public static int confirmPassword = 2131230845;
        public static int currentPassword = 2131230857;
        public static int latLongTile = 2131230956;
        public static int licenseExpiry = 2131230961;
        public static int loginButton = 2131230967;
        public static int loginScrollView = 2131230968;
        public static int logoutButton = 2131230969;
        public static int multipleCellTile = 2131231030;
        public static int newPassword = 2131231042;
        public static int passwordInput = 2131231077;
        public static int passwordToggle = 2131231078;
        public static int registrationLink = 2131231093;
        public static int statusText = 2131231158;
        public static int toggleConfirm = 2131231201;
        public static int toggleCurrent = 2131231202;
        public static int toggleNew = 2131231203;
        public static int userGuideLink = 2131231220;
        public static int usernameInput = 2131231221;
        public static int whatsAppLink = 2131231234;

        private id() { }
    }

    public static final class layout {
        public static int activity_change_password = 2131427356;
        public static int activity_home = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_splash = 2131427359;

        private layout() { }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() { }
    }
}
