/*
 * Mutable holder of four private strings, foodname, jieshao, foodTime and jpg, reached only
 * through getters and setters that store and return values without checks.
 */
package com.example.teach.model;

public class RecipesInfo {
	private String foodname;
	private String jieshao;
	private String foodTime;
	private String jpg;

	public String getFoodname() {
		return foodname;
	}

	public void setFoodname(String foodname) {
		this.foodname = foodname;
	}

	public String getJieshao() {
		return jieshao;
	}

	public void setJieshao(String jieshao) {
		this.jieshao = jieshao;
	}

	public String getFoodTime() {
		return foodTime;
	}

	public void setFoodTime(String foodTime) {
		this.foodTime = foodTime;
	}

	public String getJpg() {
		return jpg;
	}

	public void setJpg(String jpg) {
		this.jpg = jpg;
	}

}
