/*
 * A checklist row: name plus a checked flag that CheckableAdapter shows and toggles.
 */
package com.teltario.network;

/**
 * 清單中的每一項目結構。
 *
 */
class CheckItem {
    
    String name;
    boolean checked;
    
    /** 
      * 建立項目，預設為勾選。
      *   
      * @param name 
   */  
    public CheckItem(String name) {
        this.name = name;
        this.checked = true;
    }

}
