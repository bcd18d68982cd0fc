/*
 * Feeds a two-tab pager: position 0 shows a UserFragment and position 1 a GroupFragment. Each tab
 * title is read from a string resource at the same index.
 */
package net.quasanor.prometheus.detex.ui.subscribers

import android.content.Context

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.quasanor.prometheus.detex.R

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                UserFragment.newInstance()
            }
            1 -> GroupFragment.newInstance()
            else -> GroupFragment.newInstance()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The position indexes TAB_TITLES directly, so its order must match getItem's.
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return 2
    }


    companion object {
        @StringRes
        private val TAB_TITLES = arrayOf(
            R.string.tab_text_user,
            R.string.tab_text_group
        )
    }
}
