/*
 * Lists the app's views, each carrying a string resource id and a German fallback label. The two
 * toString overloads resolve the label through a Context or a Resources object and cache it on the
 * constant. The no-argument toString returns that cached text once either overload has run, and
 * the fallback label before that.
 */
package de.evlator.gwo.model;

import android.content.Context;
import android.content.res.Resources;

import de.caltatec.gwo.R;

public enum GWOViewEnum
{
		start(R.string.textGWOViewStart, "Übersicht"),
		news(R.string.textGWOViewNews, "News"),
		scoring(R.string.textGWOViewScoring, "Spielplan"),
		results(R.string.textGWOViewResults, "Ergebnisse"),
		player(R.string.textGWOViewPlayer, "Spieler"),
		tv(R.string.textGWOViewTV, "Media"),
		tickets(R.string.textGWOViewTickets, "Tickets"),
		service(R.string.textGWOViewService, "Einlasszeiten"),
		program(R.string.textGWOViewProgram, "Entertainment"),
		route(R.string.textGWOViewRoute, "Anfahrt"),
		tour(R.string.textGWOViewTour, "Lageplan"),
		website(R.string.textGWOViewLinkWebsite, "Website"),
		contact(R.string.textGWOViewContact, "Kontakt"),
		impressum(R.string.textGWOViewImpressum, "Impressum"),
		more(R.string.textGWOViewMore, "Mehr"),
		back(R.string.textGWOViewBack, "Zurück"),
		settings(R.string.textGWOViewSettings, "Einstellungen"),
		mobile_website(R.string.textGWOViewMobileWebsite, "Mobile Webseite");

		// Fallback text used when no resource id is set
		private String aText;

		// Resource id of the localized text (0 if none); the resolved text is cached in aResText.
		public int textResId;

		/**
		 * Cache shared by both toString overloads. Enum constants exist once per process, so the
		 * first resolved text stays for the process lifetime and is never re-read after a language
		 * change.
		 */
		private String aResText;


		private GWOViewEnum(int textResId, String text)
		{
				this.aText = text;
				this.textResId = textResId;
		}


		public String toString(final Context context)
		{
				String aResText;
				// With resource id 0 the fallback aText is returned and nothing is cached.
				if ((textResId != 0))
				{
						if (this.aResText == null)
						{
								this.aResText = context.getString(textResId);
						}

						aResText = this.aResText;
				}
				else
				{
						aResText = aText;
				}

				return aResText;
		}


		public String toString(final Resources resources)
		{
				String aResText;
				if ((textResId != 0))
				{
						if (this.aResText == null)
						{
								this.aResText = resources.getString(textResId);
						}

						aResText = this.aResText;
				}
				else
				{
						aResText = aText;
				}

				return aResText;
		}


		@Override
		public String toString()
		{
				// Before any resolving overload has run, this returns the fallback, e.g.
				// "Spielplan" for scoring.
				return (aResText != null) ? aResText : aText;
		}
}
