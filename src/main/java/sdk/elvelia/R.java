package sdk.elvelia;

public final class R {
    public static final class color {
        public static final int sdk_bg_bar=0x7f07000c;
        public static final int sdk_bg_main=0x7f07000b;
        public static final int sdk_blue=0x7f07000e;
        public static final int sdk_white=0x7f07000d;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060020;
        public static final int sdk_bottom_bar_height=0x7f06001f;
        public static final int sdk_content_width=0x7f06001d;
        public static final int sdk_title_bar_height=0x7f06001e;
    }
    public static final class drawable {
        public static final int sdk_bg_facebook=0x7f02005d;
        public static final int sdk_bg_facebook_normal=0x7f02005e;
        public static final int sdk_bg_facebook_pressed=0x7f02005f;
        public static final int sdk_bg_google=0x7f020060;
        public static final int sdk_bg_google_normal=0x7f020061;
        public static final int sdk_bg_google_pressed=0x7f020062;
        public static final int sdk_bg_input=0x7f020063;
        public static final int sdk_bg_login_btn=0x7f020064;
        public static final int sdk_bg_login_btn_normal=0x7f020065;
        public static final int sdk_bg_login_btn_pressed=0x7f020066;
        public static final int sdk_bg_quick_btn=0x7f020067;
        public static final int sdk_bg_quick_btn_normal=0x7f020068;
        public static final int sdk_bg_quick_btn_pressed=0x7f020069;
        public static final int sdk_bg_register_btn=0x7f02006a;
        public static final int sdk_bg_register_btn_normal=0x7f02006b;
        public static final int sdk_bg_register_btn_pressed=0x7f02006c;
        public static final int sdk_bg_twitter=0x7f02006d;
        public static final int sdk_bg_twitter_normal=0x7f02006e;
        public static final int sdk_bg_twitter_pressed=0x7f02006f;
        public static final int sdk_ic_back=0x7f020070;
        public static final int sdk_ic_blue_arrow=0x7f020071;
        public static final int sdk_ic_checked=0x7f020072;
        public static final int sdk_ic_facebook=0x7f020073;
        public static final int sdk_ic_google=0x7f020074;
        public static final int sdk_ic_launcher=0x7f020075;
        public static final int sdk_ic_lofty_game=0x7f020076;
        public static final int sdk_ic_remember_user=0x7f020077;
        public static final int sdk_ic_twitter=0x7f020078;
        public static final int sdk_ic_unchecked=0x7f020079;
        public static final int sdk_ic_white_arrow=0x7f02007a;
    }
    public static final class id {
        public static final int back=0x7f05003a;
        public static final int bottom=0x7f050006;
        public static final int container=0x7f05003d;
        public static final int facebook_btn=0x7f05003f;
        public static final int google_btn=0x7f050041;
        public static final int login_btn=0x7f050045;
        public static final int logo=0x7f05003c;
        public static final int password_confirm_input=0x7f050048;
        public static final int password_input=0x7f050043;
        public static final int quick_register_btn=0x7f050047;
        public static final int register_btn=0x7f050046;
        public static final int register_btn_txt=0x7f050049;
        public static final int remember_password=0x7f050044;
        public static final int title=0x7f05003b;
        public static final int title_bar=0x7f050039;
        public static final int twitter_btn=0x7f050040;
        public static final int username_input=0x7f050042;
        public static final int web_content=0x7f05003e;
    }
    public static final class layout {
        public static final int sdk_activity_user=0x7f03000f;
        public static final int sdk_activity_web=0x7f030010;
        public static final int sdk_fragment_login=0x7f030011;
        public static final int sdk_fragment_register=0x7f030012;
    }
    public static final class string {
        public static final int app_name=0x7f08001d;
        public static final int sdk_bind_account_error=0x7f08002d;
        public static final int sdk_bind_success=0x7f08002e;
        public static final int sdk_connect_with_facebook=0x7f080029;
        public static final int sdk_connect_with_google=0x7f08002b;
        public static final int sdk_connect_with_twitter=0x7f08002a;
        public static final int sdk_email_exist=0x7f08002f;
        public static final int sdk_email_is_empty=0x7f080030;
        public static final int sdk_email_is_not_exist_or_password_error=0x7f080031;
        public static final int sdk_invalid_email=0x7f080032;
        public static final int sdk_invalid_password=0x7f080033;
        public static final int sdk_invalid_username=0x7f080034;
        public static final int sdk_invalid_verify=0x7f080035;
        public static final int sdk_label_password=0x7f08001f;
        public static final int sdk_label_password_confirm=0x7f080020;
        public static final int sdk_label_username=0x7f08001e;
        public static final int sdk_login_success=0x7f080036;
        public static final int sdk_network_error=0x7f080037;
        public static final int sdk_operation_error=0x7f080038;
        public static final int sdk_password_is_empty=0x7f080039;
        public static final int sdk_password_is_not_equal_to_confirm_password=0x7f08003a;
        public static final int sdk_pay_fail=0x7f08002c;
        public static final int sdk_register_success=0x7f08003b;
        public static final int sdk_request_param_is_empty=0x7f08003c;
        public static final int sdk_title_bind=0x7f080028;
        public static final int sdk_title_login=0x7f080026;
        public static final int sdk_title_register=0x7f080027;
        public static final int sdk_txt_bind_btn=0x7f080023;
        public static final int sdk_txt_login_btn=0x7f080021;
        public static final int sdk_txt_quick_btn=0x7f080024;
        public static final int sdk_txt_register_btn=0x7f080022;
        public static final int sdk_txt_remember_user=0x7f080025;
        public static final int sdk_uid_error=0x7f08003d;
        public static final int sdk_user_is_not_login=0x7f08003e;
        public static final int sdk_username_exist=0x7f08003f;
        public static final int sdk_uuid_has_bind=0x7f080040;
        public static final int sdk_uuid_is_empty=0x7f080041;
    }
    public static final class style {
        public static final int sdk_auth_btn_txt=0x7f090005;
        public static final int sdk_btn_txt=0x7f090003;
        public static final int sdk_input_txt=0x7f090004;
    }
}
