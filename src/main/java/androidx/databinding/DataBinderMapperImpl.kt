/*
 * Maps a layout id to its binding for DataBindingUtil. Only fragment_p97id_login gets one, a
 * FragmentP97idLoginBinding built over the inflated root. Other layouts, multi-root inflation, tag
 * lookups and id names all give null or 0.
 */
package androidx.databinding

import android.view.View
import com.p97.authui.R
import com.p97.authui.databinding.FragmentP97idLoginBinding

/** Written by hand in place of the data binding compiler's output. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
            if (layoutId == R.layout.fragment_p97id_login) FragmentP97idLoginBinding(bindingComponent, view) else null

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}

interface DataBindingComponent
