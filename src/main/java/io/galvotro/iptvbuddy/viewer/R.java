package io.galvotro.iptvbuddy.viewer;

public final class R {

  private R() {}
  public static final class color {
    private color() {}

    public static int brand_on_primary = 0x7f060021;
    public static int brand_primary = 0x7f060022;
    public static int chip_surface = 0x7f060031;
    public static int ic_banner_background = 0x7f060069;
    public static int ic_launcher_background = 0x7f06006a;
    public static int on_surface = 0x7f0603a6;
    public static int on_surface_variant = 0x7f0603a7;
    public static int status_active = 0x7f0603b6;
    public static int status_chip_background = 0x7f0603b7;
    public static int status_inactive = 0x7f0603b8;
    public static int status_on = 0x7f0603b9;
    public static int surface = 0x7f0603ba;
    public static int surface_container = 0x7f0603bb;
    public static int surface_variant = 0x7f0603bc;
  }

  public static final class dimen {
    private dimen() {}

    public static int card_corner_radius = 0x7f070052;
    public static int card_elevation_selected = 0x7f070053;
    public static int card_stroke_default = 0x7f070054;
    public static int card_stroke_selected = 0x7f070055;
    public static int status_chip_stroke = 0x7f070426;
    public static int stream_item_padding_horizontal = 0x7f070427;
    public static int stream_item_padding_vertical = 0x7f070428;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_name = 0x7f080077;
    public static int app_name_img = 0x7f080078;
    public static int bg_fullscreen_info_bar = 0x7f08007b;
    public static int ic_banner_foreground_inset = 0x7f0800db;
    public static int ic_chevron_right = 0x7f0800e2;
  }

  public static final class id {
    private id() {}

    public static int address_container = 0x7f0a0048;
    public static int app_logo = 0x7f0a0053;
    public static int empty_state_text = 0x7f0a00b8;
    public static int external_ip = 0x7f0a00f4;
    public static int fullscreen_info_bar = 0x7f0a0109;
    public static int fullscreen_info_name = 0x7f0a010a;
    public static int fullscreen_related_info_bar = 0x7f0a010b;
    public static int fullscreen_related_info_name = 0x7f0a010c;
    public static int http_server_status_chip = 0x7f0a011e;
    public static int kill_switch_status_chip = 0x7f0a0130;
    public static int local_ip = 0x7f0a013b;
    public static int player_view = 0x7f0a01b0;
    public static int playlist_container = 0x7f0a01b1;
    public static int playlist_name = 0x7f0a01b2;
    public static int playlists_recycler_view = 0x7f0a01b3;
    public static int preview_container = 0x7f0a01b8;
    public static int preview_fullscreen_container = 0x7f0a01b9;
    public static int preview_placeholder = 0x7f0a01ba;
    public static int preview_player_view = 0x7f0a01bb;
    public static int related_streams_recycler_view = 0x7f0a01c1;
    public static int root_container = 0x7f0a01c9;
    public static int startup_overlay = 0x7f0a0204;
    public static int status_chip_group = 0x7f0a0207;
    public static int stream_name = 0x7f0a0209;
    public static int stream_remaining = 0x7f0a020a;
    public static int streams_recycler_view = 0x7f0a020b;
    public static int version_text = 0x7f0a024b;
    public static int vpn_status_chip = 0x7f0a0258;
    public static int websocket_status_chip = 0x7f0a0259;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;
    public static int activity_player = 0x7f0d001d;
    public static int item_playlist = 0x7f0d003a;
    public static int item_stream = 0x7f0d003b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_banner = 0x7f0f0000;
    public static int ic_banner_foreground = 0x7f0f0001;
    public static int ic_launcher = 0x7f0f0002;
    public static int ic_launcher_foreground = 0x7f0f0003;
    public static int ic_launcher_round = 0x7f0f0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
    public static int chevron_right = 0x7f11002d;
    public static int continue_watching_dialog_continue = 0x7f11002f;
    public static int continue_watching_dialog_remove = 0x7f110030;
    public static int continue_watching_dialog_restart = 0x7f110031;
    public static int continue_watching_dialog_title = 0x7f110032;
    public static int continue_watching_missing_identifier = 0x7f110033;
    public static int continue_watching_remaining = 0x7f110034;
    public static int continue_watching_removed = 0x7f110035;
    public static int external_address_label = 0x7f11006d;
    public static int http_server = 0x7f110071;
    public static int kill_switch_off = 0x7f110074;
    public static int kill_switch_on = 0x7f110075;
    public static int kill_switch_unknown = 0x7f110076;
    public static int local_address_label = 0x7f110077;
    public static int main_external_ip_format = 0x7f110089;
    public static int main_local_ip_format = 0x7f11008a;
    public static int main_no_playlists = 0x7f11008b;
    public static int main_no_streams = 0x7f11008c;
    public static int main_playlist_unnamed = 0x7f11008d;
    public static int main_status_running = 0x7f11008e;
    public static int main_status_stopped = 0x7f11008f;
    public static int no_related_streams = 0x7f1100ea;
    public static int playback_blocked_kill_switch = 0x7f1100f0;
    public static int player_missing_url = 0x7f1100f1;
    public static int playlist_continue_watching = 0x7f1100f2;
    public static int playlists_updated = 0x7f1100f3;
    public static int preview_error = 0x7f1100f4;
    public static int preview_missing_url = 0x7f1100f5;
    public static int preview_placeholder = 0x7f1100f6;
    public static int preview_vpn_disconnected = 0x7f1100f7;
    public static int preview_vpn_required = 0x7f1100f8;
    public static int related_stream_missing_url = 0x7f1100f9;
    public static int related_stream_updated = 0x7f1100fa;
    public static int stream_resume_time = 0x7f110102;
    public static int version_display = 0x7f110103;
    public static int viewer_service_channel_description = 0x7f110104;
    public static int viewer_service_channel_name = 0x7f110105;
    public static int viewer_service_notification_body = 0x7f110106;
    public static int viewer_service_notification_title = 0x7f110107;
    public static int vpn = 0x7f110108;
    public static int vpn_kill_switch = 0x7f110109;
    public static int vpn_required = 0x7f11010a;
    public static int websocket = 0x7f11010b;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
  }
}
