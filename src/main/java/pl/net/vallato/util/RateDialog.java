/*
 * Builds and shows a non-cancelable alert whose title, message and positive label come from
 * AppResources ids. The positive button opens rateUri with an ACTION_VIEW intent, and the negative
 * button only dismisses the dialog.
 */
package pl.net.vallato.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateDialog
{
	/**
	 * Static, so calling setRateUri on any instance changes the link for all of them; the value is
	 * read when the button is clicked, not when the dialog is built.
	 */
	private static Uri rateUri;
	private Context context = null;
	
	public RateDialog(Context _context)
	{
		context = _context;
	}
	
	public void setRateUri(Uri _uri)
	{
		rateUri = _uri;
	}
	
	public void showRateDialog()
	{
		final AlertDialog.Builder _builder = new AlertDialog.Builder(context);

		_builder.setMessage(
				context.getResources().getString(AppResources.Ids.rate_text))	
				.setTitle(context.getResources().getString(AppResources.Ids.menu_item_rate))
				.setCancelable(false)
				.setPositiveButton(
						context.getResources().getString(AppResources.Ids.menu_item_rate), 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, rateUri);
								context.startActivity(browserIntent);	
							}
						})				
				.setNegativeButton(
						context.getResources().getString(android.R.string.cancel), 
						new DialogInterface.OnClickListener(){
							
							@Override
							public void onClick(DialogInterface dialog, int id) {}
						});

		
		_builder.create().show();
	}
}
