package com.next.flex.bizhi.utils;

import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.PngView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists shared between the screens and the service.
 */
public class Constants {
	// false once the guide has been shown
	public static boolean isGuide = true;
	// the wallpapers the grid on screen shows; ImageSlide plays it
	public static List<NewPic> imageslist = new ArrayList<NewPic>();
	// the wallpapers of the chosen source, filled by Getbizhidata.loadDataSource
	public static List<NewPic> imagessourcelist = new ArrayList<NewPic>();
	// the pictures of the chosen lock category
	public static List<NewPic> imageslocklist = new ArrayList<NewPic>();
	// the five newest wallpapers preloaded on first launch
	public static PngView[] pngview = new PngView[5];
}
