/*
 * Plain holder for a food entry: url, foodName, jieShao, foodTime and a local jpgFile, all set and
 * read without checks. The File is kept as given; nothing here fetches or writes it.
 */
package com.example.teach.model;

import java.io.File;

public class FoodInfo {
	String url;
	String foodName;
	String jieShao;
	String foodTime;
	File jpgFile;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getFoodName() {
		return foodName;
	}
	public void setFoodName(String foodName) {
		this.foodName = foodName;
	}
	public String getJieShao() {
		return jieShao;
	}
	public void setJieShao(String jieShao) {
		this.jieShao = jieShao;
	}
	public String getFoodTime() {
		return foodTime;
	}
	public void setFoodTime(String foodTime) {
		this.foodTime = foodTime;
	}
	public File getJpgFile() {
		return jpgFile;
	}
	public void setJpgFile(File jpgFile) {
		this.jpgFile = jpgFile;
	}
}
