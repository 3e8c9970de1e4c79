package model;

/** A post channel's can-message settings, as the find-setting lookup returns them (read through Gson). */
public class PostCanItem {
}
