/*
 * Base class for the adapters' view holders, typed by the item they show.
 */
package com.melterio.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)
