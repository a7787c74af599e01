/*
 * Shows a blog feed as a list and opens a detail screen for a tapped entry. After the view is
 * created, an asynchronous GET fetches the feed JSON. Each element of its items array becomes a
 * BlogItem in blogList. renderBlogList then binds that list to the ListView through BlogAdapter.
 * The click listener looks up the tapped entry in the same blogList and passes it to
 * BlogDetailActivity as an intent extra. Fetch errors are only logged.
 */
package com.fentavio.showcase.blog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.fentavio.showcase.R
import com.fentavio.showcase.Utils
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson

class BlogListFragment : Fragment() {
    /**
     * The adapter is built over this same list, and click positions index into it, so both always
     * see the same entries.
     */
    private val blogList = arrayListOf<BlogItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_blog_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback destructures the result into a parsed body or an error. On error the list
        // is left untouched and nothing is rendered.
        Fuel.get(Utils.FEED_URL).responseJson { _, _, result ->
            val (json, e) = result
            if (e != null) {
                Log.e(Utils.TAG, "Getting blog feed received error ", e.exception)
            } else if (json != null) {
                val jsonResponse = json.obj()
                val items = jsonResponse.getJSONArray("items")
                val itemsCount = items.length()
                // A recreated view fetches the feed again into the same list.
                blogList.clear()
                for (i in 0 until itemsCount) {
                    val item = items.getJSONObject(i)
                    val author = item.getJSONObject("author")
                    // Summary is the only field checked for presence; when the key is absent the
                    // item keeps an empty summary.
                    var summary = ""
                    if (item.has("summary")) {
                        summary = item["summary"].toString().trim()
                    }
                    val blogItem = BlogItem(
                        item["url"].toString(),
                        item["title"].toString(),
                        item["content_html"].toString(),
                        item["content_text"].toString(),
                        summary,
                        item["date_published"].toString(),
                        item["image"].toString(),
                        author["name"].toString()
                    )
                    blogList.add(blogItem)

                }
                // Rendering runs once, after every item in the response has been added.
                renderBlogList()
            }
        }

    }

    private fun renderBlogList() {
        // Renders nothing when the view is gone by the time the response arrives.
        val view = view ?: return
        val applicationContext: Context = activity!!.applicationContext
        val adaptor = BlogAdapter(applicationContext, this.blogList)

        view.findViewById<ListView>(R.id.blog_list_view).adapter = adaptor
        view.findViewById<ListView>(R.id.blog_list_view)
            .onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val myIntent = Intent(activity, BlogDetailActivity::class.java)
            // Position i indexes blogList directly because the adapter was given this list.
            myIntent.putExtra(BlogDetailActivity.BLOG_DATA, blogList[i])
            activity?.startActivity(myIntent)
        }
    }
}
