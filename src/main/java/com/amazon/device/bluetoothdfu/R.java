package com.amazon.device.bluetoothdfu;

public final class R {
  public static final class attr {
    public static final int font = 0x7f010000;
  }
  public static final class color {
    public static final int dfu_progress_bar_color = 0x7f060000;
    public static final int progress_bar_watched = 0x7f060001;
    public static final int progress_bar_total = 0x7f060002;
    public static final int instruction_title_color = 0x7f060003;
    public static final int instruction_text_color = 0x7f060004;
    public static final int button_color = 0x7f060005;
  }
  public static final class dimen {
    public static final int activity_horizontal_margin = 0x7f070000;
    public static final int activity_vertical_margin = 0x7f070001;
    public static final int update_remote_text_width = 0x7f070002;
    public static final int ribbon_height = 0x7f070003;
    public static final int padding_ribbon_items = 0x7f070004;
    public static final int button_width = 0x7f070005;
    public static final int progress_bar_width = 0x7f070006;
    public static final int padding_between_buttons = 0x7f070008;
    public static final int button_spacing_top = 0x7f070007;
    public static final int button_height = 0x7f070009;
    public static final int title_text_size = 0x7f07000a;
    public static final int instructions_text_size = 0x7f07000b;
  }
  public static final class drawable {
    public static final int amazon_tv_logo = 0x7f020000;
    public static final int browse_bg = 0x7f020001;
    public static final int button_background = 0x7f020002;
    public static final int focused_bueller = 0x7f020003;
    public static final int focused_hurley = 0x7f020004;
    public static final int focused_inigo = 0x7f020005;
    public static final int focused_thunder = 0x7f020006;
    public static final int ic_launcher = 0x7f020007;
    public static final int progress_bar = 0x7f020008;
    public static final int progress_bar_base = 0x7f020009;
    public static final int progress_bar_indicator = 0x7f02000a;
    public static final int system_level_button = 0x7f02000b;
    public static final int system_level_button_focused = 0x7f02000c;
  }
  public static final class id {
    public static final int bluetooth_settings = 0x7f08000d;
    public static final int dfu_fragment_container = 0x7f080000;
    public static final int imageView = 0x7f080001;
    public static final int device_name = 0x7f080002;
    public static final int device_battery_label = 0x7f080003;
    public static final int device_battery = 0x7f080004;
    public static final int device_address_label = 0x7f080005;
    public static final int device_address = 0x7f080006;
    public static final int device_version_label = 0x7f080007;
    public static final int device_version = 0x7f080008;
    public static final int device_update_label = 0x7f080009;
    public static final int device_update_button = 0x7f08000a;
    public static final int refresh_button = 0x7f08000b;
    public static final int label_no_controller_found = 0x7f08000c;
    public static final int update_failed_ribbon = 0x7f08000e;
    public static final int update_failed_remote_image = 0x7f08000f;
    public static final int update_failed_title_message = 0x7f080010;
    public static final int update_failed_detail_text1 = 0x7f080011;
    public static final int update_failed_retry_text = 0x7f080012;
    public static final int update_failed_cancel_button = 0x7f080013;
    public static final int update_failed_try_again_button = 0x7f080014;
    public static final int fragment_update_ribbon = 0x7f080015;
    public static final int update_instructions_remote_image = 0x7f080016;
    public static final int update_remote_software_text = 0x7f080017;
    public static final int proximity_instructions_text = 0x7f080018;
    public static final int remote_update_duration_text = 0x7f080019;
    public static final int update_instructions_cancel_button = 0x7f08001a;
    public static final int update_instructions_continue_button = 0x7f08001b;
    public static final int update_interrupted_ribbon = 0x7f08001c;
    public static final int update_interrupted_remote_image = 0x7f08001d;
    public static final int update_interrupted_title_message = 0x7f08001e;
    public static final int update_interrupted_detail_text = 0x7f08001f;
    public static final int update_interrupted_resume_button = 0x7f080020;
    public static final int update_interrupted_interrupt_button = 0x7f080021;
    public static final int update_occuring_ribbon = 0x7f080022;
    public static final int update_occuring_remote_image = 0x7f080023;
    public static final int dfu_progress_bar = 0x7f080024;
    public static final int updating_to_version_text = 0x7f080025;
    public static final int home_button_warning = 0x7f080026;
    public static final int remote_update_warning_text_view = 0x7f080027;
    public static final int support_url_text = 0x7f080028;
    public static final int update_successful_remote_image = 0x7f080029;
    public static final int update_successful_title = 0x7f08002a;
    public static final int update_successful_continue_button = 0x7f08002b;
  }
  public static final class layout {
    public static final int bluetooth_dfu_activity = 0x7f030000;
    public static final int device_list_activity = 0x7f030001;
    public static final int device_picker_activity = 0x7f030002;
    public static final int fragment_update_failed = 0x7f030003;
    public static final int fragment_update_instructions = 0x7f030004;
    public static final int fragment_update_interrupted = 0x7f030005;
    public static final int fragment_update_occuring = 0x7f030006;
    public static final int fragment_update_successful = 0x7f030007;
  }
  public static final class string {
    public static final int app_name = 0x7f05000d;
    public static final int update = 0x7f05000e;
    public static final int update_available = 0x7f05000f;
    public static final int continue_text = 0x7f050010;
    public static final int cancel_text = 0x7f050011;
    public static final int try_again = 0x7f050012;
    public static final int aa_battery = 0x7f050013;
    public static final int aaa_battery = 0x7f050014;
    public static final int remote_update_successful = 0x7f050035;
    public static final int important_notes = 0x7f050016;
    public static final int remote_battery_instructions = 0x7f050015;
    public static final int remote_update_duration = 0x7f050017;
    public static final int home_button_warning_text = 0x7f050018;
    public static final int update_failed_link_loss_title = 0x7f05001a;
    public static final int update_failed_low_battery_title = 0x7f050019;
    public static final int update_failed_unsupported_device_title = 0x7f05001b;
    public static final int update_failed_unsupported_device_detail = 0x7f05001c;
    public static final int update_failed_authentication_device_title = 0x7f05001d;
    public static final int update_failed_authentication_device_detail = 0x7f05001e;
    public static final int content_description_progress_bar = 0x7f05001f;
    public static final int remote_rebooting_message = 0x7f050020;
    public static final int update_interrupted_title = 0x7f050021;
    public static final int update_interrupted_detail = 0x7f050022;
    public static final int button_resume_text = 0x7f050024;
    public static final int button_interrupt_text = 0x7f050023;
    public static final int device_battery_label = 0x7f050025;
    public static final int device_mac_label = 0x7f050026;
    public static final int device_version_label = 0x7f050027;
    public static final int device_update_message = 0x7f050028;
    public static final int device_update_button_text = 0x7f050029;
    public static final int controller_icon_description = 0x7f05002a;
    public static final int connected = 0x7f05002b;
    public static final int disconnected = 0x7f05002c;
    public static final int device_up_to_date = 0x7f05002d;
    public static final int update_game_controller = 0x7f05002e;
    public static final int searching = 0x7f05002f;
    public static final int no_controller_found = 0x7f050030;
    public static final int bluetooth_settings = 0x7f050031;
    public static final int no_controller_found_instructions = 0x7f050032;
    public static final int remote_name_full = 0x7f050003;
    public static final int inigo_name_full = 0x7f050002;
    public static final int remote_name_short = 0x7f050000;
    public static final int controller_name_full = 0x7f050004;
    public static final int controller_name_short = 0x7f050001;
    public static final int remote_update_introduction_text = 0x7f050005;
    public static final int remote_update_apply_text = 0x7f050006;
    public static final int remote_update_download_text = 0x7f050007;
    public static final int controller_update_introduction_text = 0x7f050008;
    public static final int controller_update_apply_text = 0x7f050009;
    public static final int controller_update_download_text = 0x7f05000a;
    public static final int host_name_fire_tv = 0x7f05000b;
    public static final int host_name_fire_tv_stick = 0x7f05000c;
    public static final int remote_proximity_instructions = 0x7f050033;
    public static final int remote_update_warning_text = 0x7f050034;
    public static final int controller_proximity_instructions = 0x7f05003d;
    public static final int controller_update_warning_text = 0x7f05003e;
    public static final int controller_update_successful = 0x7f05003f;
    public static final int controller_update_failed_low_battery_detail = 0x7f050040;
    public static final int controller_update_failed_host_low_battery_detail = 0x7f050041;
    public static final int controller_update_failed_link_loss_detail = 0x7f050042;
    public static final int update_failed_host_low_battery_detail = 0x7f050037;
    public static final int update_failed_low_battery_detail = 0x7f050036;
    public static final int update_failed_link_loss_detail = 0x7f050038;
    public static final int contact_customer_support_message = 0x7f050039;
    public static final int controller_contact_customer_support_message = 0x7f050043;
    public static final int remote_functioning_try_again_message = 0x7f05003a;
    public static final int update_failed_title = 0x7f05003b;
    public static final int controller_update_failed_title = 0x7f050045;
    public static final int controller_remote_functioning_try_again_message = 0x7f050044;
    public static final int controller_update_remote_software = 0x7f050046;
    public static final int update_remote_software = 0x7f05003c;
  }
  public static final class styleable {
    public static final int[] TextView={
      0x7f010000
    };
    public static final int TextView_font=0;
    public static final int[] Button={
      0x7f010000
    };
    public static final int Button_font=0;
  }
  public static final class xml {
    public static final int sub_authenticator=0x7f040000;
  }
}
