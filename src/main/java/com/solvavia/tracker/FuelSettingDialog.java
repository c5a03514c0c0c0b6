/*
 * Shows a themed dialog with two editable values, a voltage and a fuel amount, whose confirm
 * button is enabled only while both fields hold text. Builder collects the title, button texts,
 * listeners, captions and starting values, and create() inflates dialog_fuel_setting, wires the
 * buttons to the stored listeners and fills the fields. The builder keeps references to the views
 * it wires, so getVoltageValue and getFuelValue read the live field text once create() has run,
 * and the stored starting value before that. Callers therefore build, create and show the dialog,
 * then read the values back through the same Builder, for example inside the confirm listener.
 */
package com.solvavia.tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class FuelSettingDialog extends Dialog
{
	public FuelSettingDialog(Context context)
	{
		super(context);
	}

	public FuelSettingDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public static class Builder
	{
		private Context context;
		private String title;
		private String message;
		private String voltageCaption;
		private String fuelCaption;
		private String voltageValue;
		private String fuelValue;
		/**
		 * Views found in create(). They stay null until then, which getVoltageValue and
		 * getFuelValue check before reading.
		 */
		private TextView tvVoltageCaption;
		private TextView tvFuelCaption;
		private EditText edVoltageValue;
		private EditText edFuelValue;
		private String ConfirmButtonText;
		private Button confirmBtn;
		private String CancelButtonText;
		private View contentView;
		private DialogInterface.OnClickListener ConfirmButtonClickListener;
		private DialogInterface.OnClickListener CancelButtonClickListener;

		/**
		 * Attached to both fields. It re-checks both on every edit, so the button state depends on
		 * the pair, not only on the field that changed. It reads confirmBtn and both EditText
		 * fields, so all three must be assigned before any text is set.
		 */
		class EditChangedListener implements TextWatcher
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Example: voltage "12" with fuel empty disables the button, and typing any fuel
				// character enables it. Whitespace counts as text, since only length is checked.
				if (edVoltageValue.getText().length() > 0 && edFuelValue.getText().length() > 0)
				{
					confirmBtn.setEnabled(true);
					confirmBtn.setBackgroundColor(context.getResources().getColor(R.color.frame_red));
				}
				else
				{
					confirmBtn.setEnabled(false);
					confirmBtn.setBackgroundColor(context.getResources().getColor(R.color.btn_enable_color));
				}
			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		}

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		public Builder setMessage(int message)
		{
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setTitle(int title)
		{
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setContentView(View v)
		{
			this.contentView = v;
			return this;
		}

		public Builder setConfirmButton(int ConfirmButtonText, DialogInterface.OnClickListener listener)
		{
			this.ConfirmButtonText = (String) context.getText(ConfirmButtonText);
			this.ConfirmButtonClickListener = listener;
			return this;
		}

		public Builder setConfirmButton(String ConfirmButtonText, DialogInterface.OnClickListener listener)
		{
			this.ConfirmButtonText = ConfirmButtonText;
			this.ConfirmButtonClickListener = listener;
			return this;
		}

		/**
		 * CancelButton
		 */

		public Builder setCancelButton(String CancelButtonText, DialogInterface.OnClickListener listener)
		{
			this.CancelButtonText = CancelButtonText;
			this.CancelButtonClickListener = listener;
			return this;
		}
		public FuelSettingDialog create()
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final FuelSettingDialog dialog = new FuelSettingDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_fuel_setting, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView)layout.findViewById(R.id.title)).setText(title);
			confirmBtn = ((Button) layout.findViewById(R.id.btn_fuel_setting_dlg_confirm));
			// Without confirm text the button is hidden. With text but no listener it stays
			// visible and clickable, yet does nothing. The handler passes the dialog and
			// BUTTON_POSITIVE and never dismisses it, so closing is up to the listener.
			if(ConfirmButtonText != null)
			{
				confirmBtn.setText(ConfirmButtonText);
				if(ConfirmButtonClickListener != null)
				{
					confirmBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ConfirmButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			else
			{
				layout.findViewById(R.id.btn_fuel_setting_dlg_confirm).setVisibility(View.GONE);
			}
			// The cancel control is an image, so its text only decides whether it is shown. As
			// with confirm, the listener receives BUTTON_NEGATIVE, and the dialog stays open
			// unless the listener dismisses it.
			if(CancelButtonText != null)
			{
				if(CancelButtonClickListener != null)
				{
					((ImageView)layout.findViewById(R.id.btn_fuel_setting_dlg_cancel)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CancelButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			}
			else
			{
				layout.findViewById(R.id.btn_fuel_setting_dlg_cancel).setVisibility(View.GONE);
			}

			tvVoltageCaption = (TextView)layout.findViewById(R.id.tv_fuel_setting_dlg_voltage_caption);
			tvFuelCaption = (TextView)layout.findViewById(R.id.tv_fuel_setting_dlg_fuel_caption);
			edVoltageValue = (EditText)layout.findViewById(R.id.edit_fuel_setting_dlg_voltage_value);
			edFuelValue = (EditText)layout.findViewById(R.id.edit_fuel_setting_dlg_fuel_value);
			// Listeners are added after all four views are looked up and before setText. As a
			// result, the setText calls below fire onTextChanged and set the button's starting
			// enabled state and colour from the starting values.
			edVoltageValue.addTextChangedListener(new EditChangedListener());
			edFuelValue.addTextChangedListener(new EditChangedListener());

			// A null caption keeps the layout's own text.
			if(voltageCaption != null) tvVoltageCaption.setText(voltageCaption);
			if(fuelCaption != null) tvFuelCaption.setText(fuelCaption);
			edVoltageValue.setText(voltageValue);
			edFuelValue.setText(fuelValue);

			dialog.setContentView(layout);
			return dialog;
		}

		public Builder setVoltageCaption(String voltageCaption)
		{
			this.voltageCaption = voltageCaption;
			return this;
		}
		public Builder setFuelCaption(String fuelCaption)
		{
			this.fuelCaption = fuelCaption;
			return this;
		}

		public String getVoltageValue()
		{
			// After create() the field text overwrites the stored value, so the getter returns
			// what the user typed. Before create() it returns whatever setVoltageValue stored,
			// possibly null.
			if(edVoltageValue != null) voltageValue = edVoltageValue.getText().toString();
			return voltageValue;
		}

		public Builder setVoltageValue(String voltageValue)
		{
			this.voltageValue = voltageValue;
			return this;
		}

		public String getFuelValue()
		{
			if(edFuelValue != null) fuelValue = edFuelValue.getText().toString();
			return fuelValue;
		}

		public Builder setFuelValue(String fuelValue)
		{
			this.fuelValue = fuelValue;
			return this;
		}
	}

}
