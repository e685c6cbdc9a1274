package com.velvivex.teampel;

/**
 * Resource constants: style-attribute index arrays, style IDs and string IDs.
 */
public final class R {

    /**
     * Style-attribute arrays and the indices of their entries.
     */
    public static final class styleable {
        public static final int ButtonCompat_buttonColor = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int[] ButtonCompat = {2130771970};
        public static final int[] MapAttrs = {2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976,
                2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984};
    }

    /**
     * Style resource IDs.
     */
    public static final class style {
        public static final int ButtonCompat = 2131230720;
        public static final int ButtonCompatBase = 2131230721;
        public static final int ButtonCompatBorderless = 2131230722;
        public static final int ButtonCompatBorderlessOverlay = 2131230723;
        public static final int ButtonCompatOverlay = 2131230724;
        public static final int DropdownPopupWindow = 2131230725;

        public static final int SelectActionMenuShare = 2131230726;
        public static final int SelectActionMenuWebSearch = 2131230727;
        public static final int SelectPopupDialog = 2131230728;

        public static final int DropMenuAnimation = 2131230729;

        public static final int ListItemWithPadding = 2131230730;
        public static final int MyDialogStyle = 2131230731;
        public static final int PeopleListItemStyle = 2131230732;
        public static final int TaskListItemWithPaddingHorzAndVert = 2131230733;
        public static final int Theme_Transparent = 2131230734;
        public static final int taskactiontextbutton = 2131230735;
        public static final int teampel_ListSectionItem = 2131230736;
        public static final int teampel_NoteCatalogListItemStyle = 2131230737;
        public static final int teampel_TextApperanceWindowTitle = 2131230738;
        public static final int teampel_autoCompleteTextViewStyle = 2131230739;
        public static final int teampel_buttonStyle = 2131230740;
        public static final int teampel_editTextStyle = 2131230741;
        public static final int teampel_inputEditTextStyle = 2131230742;
        public static final int teampel_linkEditTextStyle = 2131230743;
        public static final int teampel_linkSearchEditTextStyle = 2131230744;
        public static final int teampel_listView = 2131230745;
        public static final int teampel_logoutbuttonStyle = 2131230746;
        public static final int teampel_message_event_TextAppearance = 2131230747;
        public static final int teampel_message_event_clickable_TextAppearance = 2131230748;
        public static final int teampel_message_name_TextAppearance = 2131230749;
        public static final int teampel_message_text_TextAppearance = 2131230750;
        public static final int teampel_message_time_TextAppearance = 2131230751;
        public static final int teampel_note_footer_TextAppearance = 2131230752;
        public static final int teampel_note_search_match_TextAppearance = 2131230753;
        public static final int teampel_note_subject_TextAppearance = 2131230754;
        public static final int teampel_note_summary_TextAppearance = 2131230755;
        public static final int teampel_progress_percent_TextAppearance = 2131230756;
        public static final int teampel_searchEditTextStyle = 2131230757;
        public static final int teampeltheme_MainActivity = 2131230758;
        public static final int tempeal_FolderSelListItemStyle = 2131230759;


        public static final int windowTitlebarBackground = 2131230760;
    }

    /**
     * String resource IDs.
     */
    public static final class string {

        public static final int auth_client_needs_enabling_title = 2131165184;
        public static final int auth_client_needs_installation_title = 2131165185;
        public static final int auth_client_needs_update_title = 2131165186;
        public static final int auth_client_play_services_err_notification_msg = 2131165187;
        public static final int auth_client_requested_by_msg = 2131165188;
        public static final int auth_client_using_bad_version_title = 2131165189;

        public static final int common_google_play_services_enable_button = 2131165190;
        public static final int common_google_play_services_enable_text = 2131165191;
        public static final int common_google_play_services_enable_title = 2131165192;
        public static final int common_google_play_services_install_button = 2131165193;
        public static final int common_google_play_services_install_text_phone = 2131165194;
        public static final int common_google_play_services_install_text_tablet = 2131165195;
        public static final int common_google_play_services_install_title = 2131165196;
        public static final int common_google_play_services_invalid_account_text = 2131165197;
        public static final int common_google_play_services_invalid_account_title = 2131165198;
        public static final int common_google_play_services_network_error_text = 2131165199;
        public static final int common_google_play_services_network_error_title = 2131165200;
        public static final int common_google_play_services_unknown_issue = 2131165201;
        public static final int common_google_play_services_unsupported_text = 2131165202;
        public static final int common_google_play_services_unsupported_title = 2131165203;
        public static final int common_google_play_services_update_button = 2131165204;
        public static final int common_google_play_services_update_text = 2131165205;
        public static final int common_google_play_services_update_title = 2131165206;
        public static final int common_signin_button_text = 2131165207;
        public static final int common_signin_button_text_long = 2131165208;

        public static final int GB = 2131165209;
        public static final int KB = 2131165210;
        public static final int MB = 2131165211;
        public static final int accessibility_date_picker_month = 2131165212;
        public static final int accessibility_date_picker_week = 2131165213;
        public static final int accessibility_date_picker_year = 2131165214;
        public static final int accessibility_datetime_picker_date = 2131165215;
        public static final int accessibility_datetime_picker_time = 2131165216;
        public static final int accessibility_time_picker_ampm = 2131165217;
        public static final int accessibility_time_picker_hour = 2131165218;
        public static final int accessibility_time_picker_milli = 2131165219;
        public static final int accessibility_time_picker_minute = 2131165220;
        public static final int accessibility_time_picker_second = 2131165221;
        public static final int actionbar_share = 2131165222;
        public static final int actionbar_web_search = 2131165223;

        public static final int app_name = 2131165224;

        public static final int autofill_popup_content_description = 2131165225;
        public static final int back = 2131165226;
        public static final int base_create_editdefault = 2131165227;
        public static final int base_create_people = 2131165228;

        public static final int broadcast_add_recipients = 2131165229;
        public static final int broadcast_cannot_sendbroadcast = 2131165230;
        public static final int broadcast_content = 2131165231;
        public static final int broadcast_content_cannotempty = 2131165232;
        public static final int broadcast_content_overlimit = 2131165233;
        public static final int broadcast_nobroadcast = 2131165234;
        public static final int broadcast_null = 2131165235;
        public static final int broadcast_recipients_cannotempty = 2131165236;
        public static final int broadcast_search_placeholder = 2131165237;
        public static final int broadcast_send = 2131165238;
        public static final int broadcast_state_draft = 2131165239;
        public static final int broadcast_state_recv = 2131165240;
        public static final int broadcast_state_send = 2131165241;
        public static final int broadcast_subject = 2131165242;
        public static final int broadcast_subject_cannotempty = 2131165243;
        public static final int broadcast_subject_tip = 2131165244;
        public static final int broadcast_title = 2131165245;
        public static final int broadcast_title_new = 2131165246;
        public static final int broadcastcard_menu_copy = 2131165247;
        public static final int broadcastcard_menu_delete = 2131165248;


        public static final int bytes = 2131165249;
        public static final int cancel = 2131165250;

        public static final int chat_image_download_failed = 2131165251;
        public static final int chat_inputbox_additional_audio = 2131165252;
        public static final int chat_inputbox_additional_picture = 2131165253;
        public static final int chat_inputbox_additional_sendfile = 2131165254;
        public static final int chat_inputbox_additional_takephoto = 2131165255;
        public static final int chat_inputbox_sendmessage = 2131165256;
        public static final int chat_message_error_unknownmessage = 2131165257;
        public static final int chat_messagebox_copytext = 2131165258;
        public static final int chat_messagebox_download_orgimg_failed = 2131165259;
        public static final int chat_messagebox_downloading_orgimg = 2131165260;
        public static final int chat_messagebox_err_forward_to_myself = 2131165261;
        public static final int chat_messagebox_err_quote_to_myself = 2131165262;
        public static final int chat_messagebox_forward = 2131165263;
        public static final int chat_messagebox_forward_confirm = 2131165264;
        public static final int chat_messagebox_forward_people_removed = 2131165265;
        public static final int chat_messagebox_quote_url_title = 2131165266;
        public static final int chat_messagebox_quote_url_tocurrentproject_title = 2131165267;
        public static final int chat_messagebox_resend = 2131165268;
        public static final int chat_messagebox_share = 2131165269;
        public static final int chat_messagebox_today = 2131165270;
        public static final int chat_messagebox_unread_msg_count_format = 2131165271;
        public static final int chat_messagebox_unread_msg_load_failed = 2131165272;
        public static final int chat_messagebox_yesterday = 2131165273;
        public static final int chat_quote_to = 2131165274;
        public static final int chat_quote_to_confirm = 2131165275;
        public static final int chat_quote_to_current_project = 2131165276;
        public static final int chat_search_history = 2131165277;
        public static final int chat_search_placeholder = 2131165278;

        public static final int color_picker_button_black = 2131165279;
        public static final int color_picker_button_blue = 2131165280;
        public static final int color_picker_button_cancel = 2131165281;
        public static final int color_picker_button_cyan = 2131165282;
        public static final int color_picker_button_green = 2131165283;
        public static final int color_picker_button_magenta = 2131165284;
        public static final int color_picker_button_more = 2131165285;
        public static final int color_picker_button_red = 2131165286;
        public static final int color_picker_button_set = 2131165287;
        public static final int color_picker_button_white = 2131165288;
        public static final int color_picker_button_yellow = 2131165289;
        public static final int color_picker_dialog_title = 2131165290;
        public static final int color_picker_hue = 2131165291;
        public static final int color_picker_saturation = 2131165292;
        public static final int color_picker_value = 2131165293;

        public static final int copy_to_clipboard_failure_message = 2131165294;
        public static final int crosswalk_install_title = 2131166345;
        public static final int date_picker_dialog_clear = 2131165295;
        public static final int date_picker_dialog_other_button_label = 2131165296;
        public static final int date_picker_dialog_set = 2131165297;
        public static final int date_picker_dialog_title = 2131165298;
        public static final int date_time_picker_dialog_title = 2131165299;
        public static final int decompression_progress_message = 2131166346;
        public static final int delete = 2131165300;
        public static final int deleteall = 2131165301;
        public static final int deletesel = 2131165302;
        public static final int done = 2131165303;
        public static final int download_already_exists_toast = 2131166347;
        public static final int download_failed_device_not_found = 2131166348;
        public static final int download_failed_insufficient_space = 2131166349;
        public static final int download_failed_message = 2131166350;
        public static final int download_failed_time_out = 2131166351;
        public static final int download_failed_toast = 2131166352;
        public static final int download_finished_toast = 2131166353;
        public static final int download_no_permission_toast = 2131166354;
        public static final int download_progress_message = 2131166355;
        public static final int download_start_toast = 2131166356;
        public static final int edit = 2131165304;
        public static final int edit_nosupport_emoji = 2131165305;
        public static final int empty_string = 2131165306;
        public static final int fail_to_get_current_location = 2131165307;
        public static final int fail_to_get_location_address = 2131165308;
        public static final int fileinfo_del = 2131165309;
        public static final int fileinfo_menu_cancel = 2131165310;
        public static final int fileinfo_menu_delete = 2131165311;
        public static final int fileinfo_menu_forward = 2131165312;
        public static final int fileinfo_menu_forward_folder = 2131165313;
        public static final int fileinfo_menu_ignore = 2131165314;
        public static final int fileinfo_menu_share = 2131165315;
        public static final int fileinfo_no_openapps = 2131165316;
        public static final int fileinfo_open = 2131165317;
        public static final int fileinfo_title = 2131165318;
        public static final int filelist_complete_title = 2131165319;
        public static final int filelist_createfolder_item = 2131165320;
        public static final int filelist_delete_confirm = 2131165321;
        public static final int filelist_download_error = 2131165322;
        public static final int filelist_download_except = 2131165323;
        public static final int filelist_download_title = 2131165324;
        public static final int filelist_download_waitrecv_title = 2131165325;
        public static final int filelist_error_buddy_noperm = 2131165326;
        public static final int filelist_error_createfile = 2131165327;
        public static final int filelist_error_disconnect = 2131165328;
        public static final int filelist_error_fileempty = 2131165329;
        public static final int filelist_error_fileexist = 2131165330;
        public static final int filelist_error_filenotexist = 2131165331;
        public static final int filelist_error_folderempty = 2131165332;
        public static final int filelist_error_foldernotexist = 2131165333;
        public static final int filelist_error_invalid_filename = 2131165334;
        public static final int filelist_error_nospace = 2131165335;
        public static final int filelist_error_openfile = 2131165336;
        public static final int filelist_error_overwrite_noperm = 2131165337;
        public static final int filelist_error_self_noperm = 2131165338;
        public static final int filelist_error_srvfailed = 2131165339;
        public static final int filelist_error_srvmaintain = 2131165340;
        public static final int filelist_error_timeout = 2131165341;
        public static final int filelist_error_toolong = 2131165342;
        public static final int filelist_error_toomax = 2131165343;
        public static final int filelist_error_toomax_folder = 2131165344;
        public static final int filelist_error_writefile = 2131165345;
        public static final int filelist_group = 2131165346;
        public static final int filelist_item_title = 2131165347;
        public static final int filelist_nofiles = 2131165348;
        public static final int filelist_overwrite_confirm = 2131165349;
        public static final int filelist_personal = 2131165350;
        public static final int filelist_project = 2131165351;
        public static final int filelist_selectfile_invalid = 2131165352;
        public static final int filelist_selectfile_tip = 2131165353;
        public static final int filelist_selectfile_title = 2131165354;
        public static final int filelist_speed_unit = 2131165355;
        public static final int filelist_status_cancel = 2131165356;
        public static final int filelist_status_download = 2131165357;
        public static final int filelist_status_upload = 2131165358;
        public static final int filelist_transmit_title = 2131165359;
        public static final int filelist_upload_complete = 2131165360;
        public static final int filelist_upload_error = 2131165361;
        public static final int filelist_upload_except = 2131165362;
        public static final int filelist_upload_item = 2131165363;
        public static final int filelist_upload_title = 2131165364;
        public static final int filelist_upload_transmit = 2131165365;
        public static final int filetype_project = 2131165366;
        public static final int ftpstatus_download_waitting = 2131165367;
        public static final int ftpstatus_ready = 2131165368;
        public static final int ftpstatus_restart = 2131165369;
        public static final int ftpstatus_upload_waitting = 2131165370;
        public static final int group_createok_person_limit = 2131165371;
        public static final int group_error_groupuserlimit = 2131165372;
        public static final int group_person_limit = 2131165373;
        public static final int group_person_sellimit = 2131165374;
        public static final int group_chat_groupclose = 2131165375;
        public static final int group_chat_unreaditem = 2131165376;
        public static final int group_close_progressing = 2131165377;
        public static final int group_close_question = 2131165378;
        public static final int group_create_btn = 2131165379;
        public static final int group_create_err = 2131165380;
        public static final int group_create_licenseexpired = 2131165381;
        public static final int group_create_licenseoverload = 2131165382;
        public static final int group_create_net = 2131165383;
        public static final int group_create_noper = 2131165384;
        public static final int group_create_ok = 2131165385;
        public static final int group_create_oknoperson = 2131165386;
        public static final int group_create_timeout = 2131165387;
        public static final int group_create_title = 2131165388;
        public static final int group_create_wait = 2131165389;
        public static final int group_createok_person_acc = 2131165390;
        public static final int group_createok_person_accnoexist = 2131165391;
        public static final int group_createok_person_err = 2131165392;
        public static final int group_createok_person_net = 2131165393;
        public static final int group_createok_person_timeout = 2131165394;
        public static final int group_createtime_format = 2131165395;
        public static final int group_document = 2131165396;
        public static final int group_edit_length_limit = 2131165397;

        public static final int group_error_badprotocol = 2131165398;
        public static final int group_error_badrequest = 2131165399;
        public static final int group_error_failed = 2131165400;

        public static final int group_error_invalidparameter = 2131165401;
        public static final int group_error_maintenance = 2131165402;
        public static final int group_error_nettimeout = 2131165403;

        public static final int group_error_nopermission = 2131165404;
        public static final int group_error_relayfailed = 2131165405;
        public static final int group_error_success = 2131165406;
        public static final int group_error_timeout = 2131165407;
        public static final int group_event_addmember = 2131165408;
        public static final int group_event_addmember_self = 2131165409;
        public static final int group_event_closegroup = 2131165410;
        public static final int group_event_createfile = 2131165411;
        public static final int group_event_createfile_self = 2131165412;
        public static final int group_event_deletefile = 2131165413;
        public static final int group_event_deletefile_self = 2131165414;
        public static final int group_event_leavegroup = 2131165415;
        public static final int group_event_memberleave = 2131165416;
        public static final int group_event_removemember = 2131165417;
        public static final int group_event_removemember_self = 2131165418;
        public static final int group_event_setname = 2131165419;
        public static final int group_filelist_canceled = 2131165420;
        public static final int group_filelist_canceling = 2131165421;
        public static final int group_filelist_deleted = 2131165422;
        public static final int group_filelist_deletefailed = 2131165423;
        public static final int group_filelist_deleting = 2131165424;
        public static final int group_filelist_downloaded = 2131165425;
        public static final int group_filelist_history = 2131165426;
        public static final int group_filelist_nofile = 2131165427;
        public static final int group_filelist_syncfail = 2131165428;
        public static final int group_filelist_title = 2131165429;
        public static final int group_filelist_transmit = 2131165430;
        public static final int group_filelist_uploaded = 2131165431;
        public static final int group_info = 2131165432;
        public static final int group_info_chathistory = 2131165433;
        public static final int group_info_closegroup = 2131165434;
        public static final int group_info_createtime = 2131165435;
        public static final int group_info_groupname = 2131165436;
        public static final int group_info_leader = 2131165437;
        public static final int group_info_leavegroup = 2131165438;
        public static final int group_info_manageruser = 2131165439;
        public static final int group_item_title = 2131165440;
        public static final int group_leave_progressing = 2131165441;
        public static final int group_leave_question = 2131165442;
        public static final int group_member = 2131165443;
        public static final int group_member_add = 2131165444;
        public static final int group_member_del = 2131165445;
        public static final int group_member_nodel = 2131165446;
        public static final int group_name_err = 2131165447;
        public static final int group_name_net = 2131165448;
        public static final int group_name_noexist = 2131165449;
        public static final int group_name_noper = 2131165450;
        public static final int group_name_proclose = 2131165451;
        public static final int group_name_progressing = 2131165452;
        public static final int group_name_success = 2131165453;
        public static final int group_name_timeout = 2131165454;

        public static final int group_person_acc = 2131165455;
        public static final int group_person_accin = 2131165456;
        public static final int group_person_accnoexist = 2131165457;
        public static final int group_person_delaccnoexist = 2131165458;
        public static final int group_person_delerr = 2131165459;
        public static final int group_person_delnet = 2131165460;
        public static final int group_person_delnoper = 2131165461;
        public static final int group_person_delok = 2131165462;
        public static final int group_person_delproclose = 2131165463;
        public static final int group_person_delpronoexist = 2131165464;
        public static final int group_person_deltimeout = 2131165465;
        public static final int group_person_err = 2131165466;
        public static final int group_person_exist = 2131165467;
        public static final int group_person_net = 2131165468;
        public static final int group_person_noper = 2131165469;
        public static final int group_person_ok = 2131165470;
        public static final int group_person_proclose = 2131165471;
        public static final int group_person_pronoexist = 2131165472;
        public static final int group_person_removenostart = 2131165473;
        public static final int group_person_removewait = 2131165474;
        public static final int group_person_timeout = 2131165475;
        public static final int group_person_wait = 2131165476;

        public static final int group_remove_leave_notify = 2131165477;
        public static final int group_remove_selfleave_notify = 2131165478;
        public static final int group_search_text = 2131165479;
        public static final int group_selmember = 2131165480;
        public static final int group_shownameerr = 2131165481;
        public static final int group_sysshowname = 2131165482;

        public static final int http_auth_log_in = 2131166357;
        public static final int http_auth_password = 2131166358;
        public static final int http_auth_title = 2131166359;
        public static final int http_auth_user_name = 2131166360;
        public static final int js_alert_title = 2131166361;
        public static final int js_confirm_title = 2131166362;
        public static final int js_prompt_title = 2131166363;

        public static final int leftmenu_item_broadcast = 2131165483;
        public static final int leftmenu_item_filelist = 2131165484;
        public static final int leftmenu_item_group = 2131165485;
        public static final int leftmenu_item_me = 2131165486;
        public static final int leftmenu_item_message = 2131165487;
        public static final int leftmenu_item_people = 2131165488;
        public static final int leftmenu_item_personnote = 2131165489;
        public static final int leftmenu_item_poll = 2131165490;
        public static final int leftmenu_item_project = 2131165491;

    }
}
