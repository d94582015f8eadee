/*
 * Binds ranking entries from a list it shares with its owner to rows of file_manager_paihang_item,
 * reusing row views through a ViewHolder stored as the view tag. The first three positions show a
 * medal image from icos and every later one shows its 1-based rank as text.
 */
package com.pelravik.androidmaster.recommend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

import java.util.List;

class PaiAdapter extends BaseAdapter {

	List<PaiHang> pais;
	private Context context = null;
	/**
	 * Indexed by position, so only positions 0 to 2 get an image.
	 */
	private int[] icos = { R.drawable.filemanager_userinfo_pai_01,
			R.drawable.filemanager_userinfo_pai_02,
			R.drawable.filemanager_userinfo_pai_03, };

	public PaiAdapter(Context context, List<PaiHang> pais) {
		this.context = context;
		this.pais = pais;
	}

	@Override
	public int getCount() {
		return pais.size();
	}

	@Override
	public Object getItem(int position) {
		return pais.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_manager_paihang_item,
					parent, false);
			holder = new ViewHolder();

			holder.nopic = (ImageView) convertView.findViewById(R.id.nopic);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.tv_no = (TextView) convertView.findViewById(R.id.no);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PaiHang p = pais.get(position);
		// A null nickname or points value skips setText, so a recycled row keeps the text of the
		// item it last showed.
		if (p.getNickname() != null)
			holder.nickname.setText(p.getNickname());
		if (p.getPoints() != null)
			holder.count.setText(p.getPoints());
		if (position < icos.length) {
			holder.nopic.setBackgroundResource(icos[position]);
			holder.tv_no.setVisibility(View.GONE);
			holder.nopic.setVisibility(View.VISIBLE);
		} else {
			holder.tv_no.setVisibility(View.VISIBLE);
			// Position 3 shows "4".
			holder.tv_no.setText(String.valueOf(position + 1));
			holder.nopic.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView nickname;
		private TextView count;
		private TextView tv_no;
		private ImageView nopic;
	}
}
