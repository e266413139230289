/*
 * Shows the quiz rules from an HTML-marked string resource with two buttons. Start plays the click
 * sound and opens LevelFragment under the title "Subjects". Exit plays the sound and asks for
 * confirmation before finishing the activity. Moving to the next screen hides this fragment and
 * adds the new one in R.id.Container with a back-stack entry, so Back returns here.
 */
package com.norrolor.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.norrolor.patwari.MainActivity
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R

class RuleFragment : Fragment() {

    /**
     * It is set in onCreateView before either click listener is attached, which is what the !! in
     * the listeners relies on.
     */
    private var myApplication: MyApplication? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_rule, container, false)
        val textView : TextView = view.findViewById(R.id.textRule)
        val button : Button = view.findViewById(R.id.btn_exit)
        val startbutton : Button = view.findViewById(R.id.btn_start)
        myApplication = MyApplication.getInstance()
        startbutton.setOnClickListener{
            myApplication!!.playClickButtonSound()
            changeFragment(LevelFragment(),"Subjects")
        }

        // Html.fromHtml turns the markup in quiz_rule into styled text for the TextView.
        textView.text = Html.fromHtml(getString(R.string.quiz_rule))
        button.setOnClickListener{
            myApplication!!.playClickButtonSound()
            Exit()
        }


        return view
    }

    private fun Exit() {
        // YES finishes the host activity. NO, a tap outside or Back only closes the dialog.
        val alert = AlertDialog.Builder(activity)
        alert.setIcon(R.drawable.ic_about)
            .setTitle("Do you want to Exit?")
            .setCancelable(true)
            .setPositiveButton("YES") { _, _ -> requireActivity().finish() }
            .setNegativeButton("NO") { dialog, _ -> dialog.dismiss() }.create().show()
    }

    /**
     * The fragment tag, the back-stack name and the toolbar title are all the same string. The
     * cast requires the host to be MainActivity.
     */
    private fun changeFragment(f:Fragment, name:String) {
        val mFragmentManager = requireFragmentManager()
        val mFragmentTransaction = mFragmentManager.beginTransaction()
        mFragmentTransaction.hide(this)
        mFragmentTransaction.add(R.id.Container, f, name)
        mFragmentTransaction.addToBackStack(name)
        mFragmentTransaction.commit()
        (requireActivity() as MainActivity).setToolbarTitle(name)
    }
}
