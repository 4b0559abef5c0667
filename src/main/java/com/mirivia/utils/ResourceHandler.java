package com.mirivia.utils;

import java.net.URL;
import java.util.ResourceBundle;

/**
 * The library's shared images and texts. Images live beside this class, in img/&lt;constant&gt;.gif;
 * texts are read from the bundle com.mirivia.utils.Res under the constant's name.
 */
public final class ResourceHandler
{
	private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	public enum Img
	{
		IMG_ABOUT, IMG_ADD_S, IMG_ALIGN_CENTER_S, IMG_ALIGN_LEFT_S, IMG_ALIGN_RIGHT_S, IMG_APPROVE, IMG_BACK, IMG_BOLD,
		IMG_CANCEL, IMG_CBOX, IMG_CLOSE, IMG_COPY, IMG_COPY_ALL, IMG_COPY_S, IMG_CUT, IMG_DELETE, IMG_DELETE_S, IMG_DOWN,
		IMG_DRAG, IMG_EDIT_S, IMG_EXPTREE, IMG_FF, IMG_FF_S, IMG_FOLDER, IMG_FWD, IMG_ITALIC, IMG_LIST_BIG, IMG_LIST_MID,
		IMG_LIST_NO, IMG_NEW_S, IMG_NODROP, IMG_PASTE, IMG_PASTE_S, IMG_PRINT, IMG_PRINT_PW, IMG_PRINT_S, IMG_PRINT_SETUP,
		IMG_RW, IMG_RW_S, IMG_SAVE, IMG_SB, IMG_SB_S, IMG_SF, IMG_SF_S, IMG_UPDATE_S;

		/** The image's location, for an ImageIcon or an html img tag. */
		public final URL getImage()
		{
			return ResourceHandler.class.getResource("img/" + name() + ".gif");
		}
	}

	public enum String
	{
		BTN_CANCEL, BTN_CONT, BTN_COPY, BTN_DEL, BTN_MOD, BTN_NO, BTN_OK, BTN_OPEN, BTN_PASTE, BTN_PRINT, BTN_SEL, BTN_YES,
		CMN_UNIT_CURRENCY, CMN_UNIT_LENGTH, CMN_UNIT_PERC, CMN_UNIT_PIECES, CMN_UNIT_SURFACE, CMN_UNIT_TIME, FILE_NEXISTS;

		@Override
		public final java.lang.String toString()
		{
			return res.getString(name());
		}
	}

	private ResourceHandler()
	{
	}
}
