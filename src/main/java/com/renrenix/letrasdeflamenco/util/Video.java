/*
 * Holds one video's YouTube id, display name and fav flag; the constructor leaves type empty.
 */
package com.renrenix.letrasdeflamenco.util;

public class Video {

    public String youtube_id = "";
    public String name = "";
    public String type = "";
    public boolean fav = false;

    public Video(String youtube_id, String name, boolean fav){
        this.youtube_id = youtube_id;
        this.name = name;
        this.fav = fav;
    }
}
