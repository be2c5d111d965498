/*
 * Caches the row's CheckBox so recycled rows skip findViewById.
 */
package com.teltario.network;

import android.widget.CheckBox;

/**
 * 效能要求，ViewHolder 視需要比照上層物件結構進行調整。
 *
 */
 class CheckViewHolder {
    CheckBox checkBox;
}
