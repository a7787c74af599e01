/*
 * Turns a list of BlogItem entries into the rows of a list view. getView builds a row layout only
 * when no recycled view is offered, and stores the row's child views in a ViewHolder kept in the
 * view's tag. On every call it fills those views again: the image through Picasso, the formatted
 * date and author, and a summary parsed as HTML. The summary falls back to content_text when it is
 * empty. getItem and getCount read the same list, and getItemId returns the position itself.
 */
package com.fentavio.showcase.blog

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.fentavio.showcase.R
import com.fentavio.showcase.Utils
import com.squareup.picasso.Picasso

class BlogAdapter(private val context: Context, private val dataSource: ArrayList<BlogItem>) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // getItem returns Any, so the item is cast back to BlogItem.
        val item = getItem(position) as BlogItem

        // Child lookups happen once per new row, and a recycled row reuses its stored holder.
        if (convertView == null) {
            // Get view for row item
            view = inflater.inflate(R.layout.list_item_blog, parent, false)
            holder = ViewHolder()
            // Get title element
            holder.titleTextView = view.findViewById(R.id.title_text_view)
            holder.imageView = view.findViewById(R.id.blog_image)
            holder.dateTextView = view.findViewById(R.id.date_text_view)
            holder.authorTextView = view.findViewById(R.id.author_text_view)
            holder.summaryTextView = view.findViewById(R.id.summary_text_view)
            view.tag = holder
        } else {
            view = convertView
            // This cast works because every row built above had its holder set as its tag.
            holder = view.tag as ViewHolder
        }

        // The image loads asynchronously, so the call returns before the picture appears.
        Picasso.get()
                .load(item.image)
                .into(holder.imageView)

        // Update row item with blog data
        holder.titleTextView.text = item.title
        holder.dateTextView.text = Utils.formatDate(item.date_published)
        holder.authorTextView.text = Utils.formatAuthor(item.author)
        // Line breaks and &nbsp; entities are removed before the text is parsed as HTML.
        holder.summaryTextView.text = Html.fromHtml(
                (if (item.summary.isNotEmpty()) item.summary else item.content_text)
                        .replace("\n", "")
                        .replace("&nbsp;", "")
        )

        return view;
    }

    override fun getItem(position: Int): Any {
        return dataSource.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they are not stable if the list changes order.
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }
}
