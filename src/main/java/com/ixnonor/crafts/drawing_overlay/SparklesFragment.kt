/*
 * Shows two entry bars. One opens AnimeGeneratorActivity. The other opens TracingInfoActivity
 * until the TracingInfoPageShown flag in the package-named preferences is true, and
 * DrawingImageListActivity after that. The flag is read on every tap, so a change written
 * elsewhere takes effect without recreating the fragment.
 */
package com.ixnonor.crafts.drawing_overlay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.ixnonor.crafts.animegenerator.AnimeGeneratorActivity

class SparklesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sparkles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val animeGeneratorBar:LinearLayout=view.findViewById(R.id.animeGeneratorBar)

        val tracingInfoBar:LinearLayout=view.findViewById(R.id.tracingInfoBar)


        // Null when the fragment has no context; the tap handler then treats the info page as not
        // yet shown.
        val sharedPreferences = context?.getSharedPreferences(context?.packageName, Context.MODE_PRIVATE)

        animeGeneratorBar.setOnClickListener {
            val intent= Intent(requireContext(),AnimeGeneratorActivity::class.java)
            startActivity(intent)
        }
        tracingInfoBar.setOnClickListener {
            val tracingInfoPageShown = sharedPreferences?.getBoolean("TracingInfoPageShown", false) ?: false

            if (tracingInfoPageShown){
                val intent= Intent(requireContext(), DrawingImageListActivity::class.java)
                startActivity(intent)
            }else{
                val intent= Intent(requireContext(), TracingInfoActivity::class.java)
                startActivity(intent)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
