package com.amazon.unifiedshare.actionchooser;

public final class R {
  
  public static final class style {
    public static final int ActionChooserTheme = 0x7f070001;
    public static final int ShareHeaderStyle = 0x7f070000;
  }
  
  public static final class string {
    public static final int app_name = 0x7f060000;
    public static final int noApplications = 0x7f060001;
    public static final int whichApplication = 0x7f060002;
    public static final int frequentlyUsedApplications = 0x7f060003;
    public static final int otherApplications = 0x7f060004;
    public static final int cancel = 0x7f060005;
    public static final int featuredApplications = 0x7f060006;
  }
  
  public static final class layout {
    public static final int custom_activity_chooser = 0x7f030000;
    public static final int custom_activity_chooser_blank = 0x7f030001;
    public static final int custom_goodreads_layout = 0x7f030002;
    public static final int customchooser_title = 0x7f030003;
    public static final int resolver_list_item = 0x7f030004;
    public static final int resolver_list_section = 0x7f030005;
    public static final int resolver_listview = 0x7f030006;
    public static final int resolve_list_item = 0x7f030007;
    public static final int resolver_listview_header = 0x7f030008;
  }
  
  public static final class id {
    public static final int amazon_resolver_listview = 0x7f080003;
    public static final int no_applications_text = 0x7f080000;
    public static final int fb_icon = 0x7f080001;
    public static final int tw_icon = 0x7f080002;
    public static final int textListItemTitle = 0x7f080004;
    public static final int iconListItem = 0x7f080005;
    public static final int customchooser_title_image = 0x7f080006;
    public static final int headerText = 0x7f080007;
    public static final int icon = 0x7f080008;
    public static final int text1 = 0x7f080009;
  }
  
  public static final class drawable {
    public static final int dialog_full_amazon_dark_alt = 0x7f020004;
    public static final int activity_picker_bg = 0x7f020000;
    public static final int activity_picker_bg_activated = 0x7f020001;
    public static final int activity_picker_bg_focused = 0x7f020002;
    public static final int customchooser_share_icon = 0x7f020003;
    public static final int ic_unifiedshare_share_amazon_dark = 0x7f020006;
    public static final int list_pressed_holo_light = 0x7f020008;
    public static final int list_selector_disabled_holo_light = 0x7f02000a;
    public static final int list_selector_background_transition_holo_light = 0x7f020009;
    public static final int list_longpressed_holo = 0x7f020007;
    public static final int ic_plus = 0x7f020005;
    public static final int share_title_background = 0x7f02000b;
  }
  
  public static final class dimen {
    public static final int customchooser_layout_width = 0x7f050027;
    public static final int customchooser_container_width = 0x7f050000;
    public static final int customchooser_container_height = 0x7f050001;
    public static final int customchooser_container_padding_left = 0x7f050002;
    public static final int customchooser_container_padding_right = 0x7f050003;
    public static final int customchooser_container_padding_bottom = 0x7f050004;
    public static final int customchooser_divider_height = 0x7f050005;
    public static final int customchooser_listview_padding = 0x7f050006;
    public static final int customchooser_title_height = 0x7f050007;
    public static final int customchooser_title_image_width = 0x7f050008;
    public static final int customchooser_title_image_height = 0x7f050009;
    public static final int customchooser_title_image_margin_left = 0x7f05000a;
    public static final int customchooser_title_marginLeft = 0x7f05000b;
    public static final int customchooser_title_text_paddingLeft = 0x7f05000c;
    public static final int customchooser_title_icon_paddingLeft = 0x7f05000d;
    public static final int customchooser_listview_padding_left = 0x7f05000e;
    public static final int customchooser_listview_padding_right = 0x7f05000f;
    public static final int customchooser_listview_header_height = 0x7f050010;
    public static final int customchooser_listview_header_padding_left = 0x7f050011;
    public static final int customchooser_listview_header_padding_right = 0x7f050012;
    public static final int customchooser_listview_header_padding_top = 0x7f050013;
    public static final int customchooser_listview_header_padding_bottom = 0x7f050014;
    public static final int customchooser_header_text_padding_left = 0x7f050015;
    public static final int customchooser_header_text_padding_top = 0x7f050016;
    public static final int customchooser_header_text_padding_bottom = 0x7f050017;
    public static final int customchooser_listview_item_paddingLeft = 0x7f050018;
    public static final int customchooser_listview_item_paddingRight = 0x7f050019;
    public static final int customchooser_listview_item_paddingTop = 0x7f05001a;
    public static final int customchooser_listview_item_paddingBottom = 0x7f05001b;
    public static final int customchooser_listview_item_height = 0x7f05001c;
    public static final int customchooser_listview_item_image_width = 0x7f05001d;
    public static final int customchooser_listview_item_image_height = 0x7f05001e;
    public static final int customchooser_listview_item_image_margin_left = 0x7f05001f;
    public static final int customchooser_listview_item_text_paddingLeft = 0x7f050020;
    public static final int goodreads_icon_margin = 0x7f050021;
    public static final int goodreads_icon_size = 0x7f050022;
    public static final int customchooser_container_padding = 0x7f050023;
    public static final int customchooser_title_background_stroke_width = 0x7f050024;
    public static final int customchooser_title_padding = 0x7f050025;
    public static final int customchooser_title_corner_radius = 0x7f050026;
  }
  
  public static final class color {
    public static final int transparent = 0x7f040000;
    public static final int resolve_list_item_color = 0x7f040001;
    public static final int share_header_background_color = 0x7f040002;
    public static final int share_header_text_color = 0x7f040003;
    public static final int action_chooser_theme_background = 0x7f040004;
    public static final int resolve_list_header_text_color = 0x7f040005;
    public static final int share_title_background_color = 0x7f040006;
  }
  
  public static final class attr {
  }
  
  public static final class xml {
    public static final int unifiedshareorder = 0x7f090000;
  }
}
