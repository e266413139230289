/*
 * Shows the home screen, whose start button plays a click sound and opens RuleFragment on top of
 * it, titled with the rule string.
 */
package com.norrolor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.norrolor.patwari.MainActivity
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R

class HomeFragment : Fragment() {
    private var myApplication: MyApplication? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_home, container, false)
        val buttonStart: ImageButton = view.findViewById(R.id.buttonStart)
        myApplication = MyApplication.getInstance()
        buttonStart.setOnClickListener {
            myApplication!!.playClickButtonSound()
            val tag = getString(R.string.rule)
            changeFragment(RuleFragment(), tag)
        }
        return view
    }

    private fun changeFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = requireFragmentManager().beginTransaction()
        // Hiding instead of replacing keeps this fragment alive, and the back-stack entry added
        // below shows it again when Back is pressed.
        fragmentTransaction.hide(this@HomeFragment)
        fragmentTransaction.add(R.id.Container, fragment, tag)
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.commit()
        (requireActivity() as MainActivity).setToolbarTitle(tag)
    }
}
