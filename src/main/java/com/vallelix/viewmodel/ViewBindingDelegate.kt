package com.vallelix.viewmodel

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A fragment's view binding: inflated with the fragment's layout inflater on first access (in
 * onCreateView), dropped when the fragment's view is destroyed, so a recreated view gets a new one.
 */
class ViewBindingDelegate<T : ViewBinding>(private val inflate: (LayoutInflater) -> T) : ReadOnlyProperty<Fragment, T> {
    private var binding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        binding ?: inflate(thisRef.layoutInflater).also { inflated ->
            binding = inflated
            // viewLifecycleOwner throws outside the view's lifetime, so the first access must come
            // between onCreateView and onDestroyView.
            thisRef.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // Runs after onDestroyView. The old views are released, and the next access
                    // inflates anew.
                    binding = null
                }
            })
        }
}
