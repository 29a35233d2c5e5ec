/*
 * Shows a list of three fixed sample items and reports each selection in a Snackbar. onViewCreated
 * sets up the RecyclerView with a vertical LinearLayoutManager and a SelectableAdapter that has
 * this fragment as its selection listener. The adapter calls onItemSelected, which reads the
 * adapter's current selection and shows the chosen name with the selected count. recyclerView and
 * adapter are only set in onViewCreated, so the callback relies on that having run.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba.Item
import com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba.SelectableAdapter
import com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba.SelectableItem
import com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba.SelectableViewHolder

class PruebaFragment : EFirmaFragment(), SelectableViewHolder.OnItemSelectedListener{


    lateinit var recyclerView: RecyclerView
    lateinit var adapter: SelectableAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_prueba, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)
        recyclerView = view.findViewById(R.id.selection_list)
        recyclerView.layoutManager = layoutManager

        val items = generateItems()
        // Passes this fragment as the listener the adapter notifies on selection, together with
        // the generated items.
        adapter = SelectableAdapter(this, items, true)
        recyclerView.adapter = adapter

    }

    /**
     * Builds a new list on each call and logs it under the SELECTED tag before returning it.
     */
    fun generateItems(): List<Item>{
        val items = ArrayList<Item>()
        items.add(Item("Especificacion de Requisitos", "karaca"))
        items.add(Item("Certificados almacenados", "aksu"))
        items.add(Item("Ficheros importados", "manco"))

        Log.d("SELECTED", "Items: $items")

        return items
    }

    override fun onItemSelected(item: SelectableItem) {
        // The count shown is whatever the adapter holds at the moment of the callback.
        val selected = adapter.selectedItems
        Log.d("SELECTED1", "Items1: $selected")

        Snackbar.make(
            recyclerView,
            "El item seleccionado es " + item.name + ", El total de items " +
                    "seleccinonados es " + selected.size,
            Snackbar.LENGTH_LONG
        ).show()

    }


}
