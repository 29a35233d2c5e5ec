package com.evbevik.digital_signature_apk.kotlin.ui.components

import android.view.View
import androidx.appcompat.widget.Toolbar

/**
 * Configures an existing Toolbar found in a view. Nothing is created.
 */
class ToolBarBuilder {

    companion object{
        /**
         * Con este metodo se construye el Toolbar
         * @param view : la view de la activity donde se construira
         * @param resId : id del widget
         * @param title : titulo/texto
         * @param resMenu: menu /io
         * @param menuItemListener : lo necesario para poder seleccionar un item del menu
         **/
        fun build(view: View?,
                  resId: Int,
                  title: String? = null,
                  resMenu: Int? = null,
                  menuItemListener: Toolbar.OnMenuItemClickListener? = null,
                  homeUpListener: View.OnClickListener? = null
        ){
            // When view is null or holds no toolbar with resId, every step is skipped silently.
            var tb: Toolbar? = null
            if(view!=null) tb =  view.findViewById(resId)
            if(title!=null && tb!=null) tb.title = title
            // inflateMenu adds to the current menu, so calling build twice on one toolbar
            // duplicates the items.
            if(resMenu!=null && tb != null) tb.inflateMenu(resMenu)

            if(menuItemListener!=null && tb!=null) tb.setOnMenuItemClickListener(menuItemListener)
            if(homeUpListener!=null && tb!=null) tb.setNavigationOnClickListener(homeUpListener)
        }

    }

}
