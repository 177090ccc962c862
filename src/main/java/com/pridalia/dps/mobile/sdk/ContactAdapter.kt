/*
 * Shows contact strings in a list, one inflated row each, and reports taps on a row's title to a
 * listener.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class ContactAdapter(private val activity: Activity,
                     private val items: ArrayList<String>,
                     private val listener: ContactClickListener)
		    : ArrayAdapter<String>(activity, R.layout.adapter_contact_details, items) {

	/**
	 * Gets the full stored string of the tapped row, not the trimmed text that is shown.
	 */
	interface ContactClickListener {
		fun onContactClick(item: String)
	}

	private lateinit var binding: ContactDetailsBinding

	override fun getView(position: Int, incoming: View?, parent: ViewGroup): View {

		// The adapter inflates a new binding on every call, so binding always refers to the row
		// built last.
		binding = ContactDetailsBinding.inflate(activity.layoutInflater)

		val value = items[position]
		if (value.startsWith("")) {
			with(binding) {
				// Shows the value without its first character, so the original string "xabc" is
				// displayed as "abc".
				titleText.text = value.drop(1)
				actionIcon.setImageResource(R.drawable.call)
				typeIcon.setImageResource(R.drawable.message)
			}
		} else {
			with(binding) {
				titleText.text = value
				actionIcon.setImageResource(R.drawable.ic_baseline_mail_outline_24)
			}
		}

		// The click passes value unchanged, including the character that drop(1) removed from the
		// display.
		binding.titleText.setOnClickListener{ listener.onContactClick(value) }
		return binding.root
	}
}
