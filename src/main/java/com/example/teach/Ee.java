package com.example.teach;

/**
 * AppManager 的旧名称，老界面仍用它
 */
public class Ee extends AppManager {
}
