/*
 * Flattens a tree of Node objects into list rows for a directory tree view. allsCache holds every
 * node in depth-first order, parents before children, while alls holds only the visible rows.
 * filterNode and setExpandLevel rebuild alls from allsCache, and refreshList rebuilds both from
 * the root nodes after the tree changes. notifyDataSetChanged also widens the ListView from
 * TreeDirectoryView so the longest, deepest label fits, and getView indents each row by its level.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends BaseAdapter {

	/**
	 * Visible rows; getView, getCount and getItem all index into this list.
	 */
	private List<Node> alls;
	/**
	 * Full depth-first listing of every node, used as the source whenever visibility changes.
	 */
	private List<Node> allsCache = new ArrayList<Node>();

	private int expandedIcon = -1;
	private int collapsedIcon = -1;

	private Context con;
	private LayoutInflater inflater;
	private Animation animation;

	private List<Node> rootNodes = new ArrayList<Node>();

	/**
	 * Row indent is level times offset_level plus offset_x; for example, level 2 gives 2*35+5 = 75
	 * pixels.
	 */
	private int offset_x = 5;
	private int offset_level = 35;

	/**
	 * Both lists start with every node, so collapsed subtrees stay visible until filterNode or
	 * setExpandLevel runs. The nodes list is kept by reference as the roots for refreshList.
	 */
	public TreeAdapter(Context con, List<Node> nodes) {

		this.alls = new ArrayList<Node>();
		this.con = con;

		inflater = (LayoutInflater) this.con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		animation = AnimationUtils.loadAnimation(con, R.anim.loading_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);

		this.rootNodes = nodes;
		for (Node n : nodes) {
			addNode(n);
		}

	}

	/**
	 * A pre-order walk, so each node comes before all its descendants in both lists, and the
	 * filters keep that tree order.
	 */
	private void addNode(Node n) {
		alls.add(n);
		allsCache.add(n);
		if (!n.isLeaf()) {
			for (int i = 0; i < n.getChildren().size(); i++) {
				addNode(n.getChildren().get(i));
			}
		}
	}

	/**
	 * Position in the full list, not among the visible rows; returns -1 when the node is absent.
	 */
	public int getIndex(Node n) {
		return allsCache.indexOf(n);
	}

	/**
	 * i indexes the visible list and j the full list; a node usually sits at different positions
	 * in the two, so callers must supply both.
	 */
	public void updateList(int i, int j, Node n) {

		alls.set(i, n);
		allsCache.set(j, n);
	}

	public void refreshList() {
		alls.clear();
		allsCache.clear();
		for (Node n : rootNodes) {
			addNode(n);
		}
	}

	/**
	 * Keeps a node when it is a root or Node reports no collapsed parent, preserving allsCache
	 * order. It does not call notifyDataSetChanged, so callers must.
	 */
	public void filterNode() {
		alls.clear();
		for (int i = 0; i < this.allsCache.size(); i++) {// remove the collapsed
															// children
			Node n = allsCache.get(i);
			if (!n.isParentCollapsed() || n.isRoot()) {
				alls.add(n);
			}
		}
	}

	public void setExpandedCollapsedIcon(int expanded, int collapsed) {

		expandedIcon = expanded;
		collapsedIcon = collapsed;
	}

	/**
	 * For example, with level 1, nodes of level 0 are expanded, level 1 nodes are shown collapsed,
	 * and level 2 and deeper are hidden.
	 */
	public void setExpandLevel(int level) {

		alls.clear();

		for (int i = 0; i < this.allsCache.size(); i++) {
			Node n = allsCache.get(i);
			if (n.getLevel() > level) {// skip nodes deeper than level
				continue;
			}
			if (n.getLevel() < level) {
				n.setExpanded(true);
			} else
				n.setExpanded(false);

			alls.add(n);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Estimates each row's width as measured text plus 12, plus the indent level*35+5, plus a
		// fixed 80. For example, level 2 with 100px of text gives 112+75+80 = 267.
		int tempWidth = 0;
		for (Node node : alls) {
			int tempW = GetPixelByText(12, node.getText());
			tempW = tempW + node.getLevel() * offset_level + offset_x + 80;
			if (tempWidth < tempW)
				tempWidth = tempW;
		}
		if (tempWidth != 0) {
			ListView list = TreeDirectoryView.getListView();
			int parentWidth = 0;

			// Uses the width of the list's grandparent view; any failure, such as a missing
			// parent, leaves 0 so the estimate is used alone.
			try {
				parentWidth = ((View) list.getParent().getParent()).getWidth();
			} catch (Exception e) {
			}
			// The list is never narrower than that container, so it fills it and extends past it
			// only for long or deep labels.
			if (tempWidth < parentWidth)
				tempWidth = parentWidth;
			list.setLayoutParams(new FrameLayout.LayoutParams(tempWidth,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Measures with a fresh bold, anti-aliased Paint at the given size, adds the size itself as a
	 * margin, and truncates to int.
	 */
	private static int GetPixelByText(float TextSize, String Text) {
		Paint mTextPaint = new Paint();
		mTextPaint.setTextSize(TextSize);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setAntiAlias(true);
		float Pixel = mTextPaint.measureText(Text);
		return (int) (Pixel + TextSize);
	}

	/**
	 * Flips one node and refilters but leaves notifyDataSetChanged to the caller; null is ignored.
	 */
	public void ExpandOrCollapse(Node n) {
		if (n != null) {
			n.setExpanded(!n.isExpanded());
			filterNode();
		}
	}

	@Override
	public int getCount() {
		return alls.size();
	}

	@Override
	public Object getItem(int position) {
		return alls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.file_manager_tree_dir_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.TreeDir_Icon);
			holder.text = (TextView) convertView
					.findViewById(R.id.TreeDir_Name);
			holder.indicator = (ImageView) convertView
					.findViewById(R.id.TreeDir_Indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Node n = alls.get(position);

		if (n != null) {
			// The node is stored under the R.string.tree_node key so click handlers can read it
			// from the row view, while the untagged slot keeps the ViewHolder.
			convertView.setTag(R.string.tree_node, n);
			if (n.getIcon() == -1) {
				holder.icon.setVisibility(View.GONE);
			} else {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(n.getIcon());
			}
			holder.text.setText(n.getText());
			// Stops any spin left by setLoadingAnim on a recycled row.
			holder.indicator.clearAnimation();

			// isEunuch nodes keep an invisible indicator so the text stays aligned. Other nodes
			// get an icon only when one is set, so an unset icon leaves whatever image the
			// recycled view had.
			if (n.isEunuch()) {
				holder.indicator.setImageResource(this.expandedIcon);
				holder.indicator.setVisibility(View.INVISIBLE);
			} else {
				holder.indicator.setVisibility(View.VISIBLE);
				if (n.isExpanded()) {
					if (this.expandedIcon != -1)
						holder.indicator.setImageResource(this.expandedIcon);
				} else {
					if (this.collapsedIcon != -1)
						holder.indicator.setImageResource(this.collapsedIcon);
				}
			}

			convertView.setPadding(n.getLevel() * this.offset_level
					+ this.offset_x, 3, 3, 3);
		}
		return convertView;
	}

	/**
	 * Swaps in the loading image and spins it with the shared linear-interpolated animation;
	 * getView clears it the next time the row is bound.
	 */
	public void setLoadingAnim(ImageView icon) {
		icon.setImageResource(R.drawable.file_manager_tree_dir_loading);
		icon.startAnimation(animation);
	}

	/**
	 * Returns the live list, so changes made by the caller alter what the adapter shows.
	 */
	public List<Node> getShowList() {
		return this.alls;
	}

	public class ViewHolder {
		ImageView icon;
		public ImageView indicator;
		TextView text;

	}

}
