/*
 * Groups the data class version numbers, one int constant per pack type, matching the version list
 * kept in the comment after the class.
 */
package com.selvefen.glo3d.datapack;

public class ConstDCV {

    public final static int ACTION_MESSAGE_PACK = 0;
    public final static int ALBUM_PACK = 0;
    public final static int COMMENT_PACK = 0;
    public final static int EXPLORE_PACK = 0;
    public final static int GLO3D_STAND_PACK = 0;
    /**
     * MODEL_PACK is the only constant at version 1; every other one here is 0.
     */
    public final static int MODEL_PACK = 1;
    public final static int PROFILE_PACK = 0;
    public final static int STAND_PACK = 0;
    public final static int TEXT_PACK = 0;
    public final static int USER_PACK = 0;
    public final static int VIDEO_YOUTUBE_PACK = 0;

}

/***
 *      <p>
 *      Version 0
 *          > ACTION_MESSAGE_PACK
 *          > ALBUM_PACK
 *          > COMMENT_PACK
 *          > EXPLORE_PACK
 *          > GLO3D_STAND_PACK
 *          > PROFILE_PACK
 *          > STAND_PACK
 *          > TEXT_PACK
 *          > USER_PACK
 *          > VIDEO_YOUTUBE_PACK
 *
 *      ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
 *      <p>
 *      Version 1
 *          > MODEL_PACK
 *
 */
