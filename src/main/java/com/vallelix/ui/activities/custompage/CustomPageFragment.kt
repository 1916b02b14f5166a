/*
 * Displays a custom page's HTML body and title in an Aztec text view and reacts to every PageState
 * the view model emits. The page is loaded for the network ID held in shared storage, and the
 * fragment pops back when none is stored. Link and image taps go to the view model, which answers
 * with navigation, permission or error one-shots that onChanged acts on. Video taps start
 * VideoActivity directly. Injection in onCreate must run before onCreateView, which builds the
 * view model from the injected factory.
 */
package com.vallelix.ui.activities.custompage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getSrcUrl
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.toIntent
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argument
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.FragmentCustomPageBinding
import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.AztecText

class CustomPageFragment : Fragment(), Observer<PageState> {

    private val binding by ViewBindingDelegate(FragmentCustomPageBinding::inflate)
    /**
     * Read from the fragment arguments and sent with image taps so the view model knows which page
     * the image belongs to.
     */
    private var pageEid: String by argument()
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: CustomPageViewModel
    /**
     * Set only on the load path in onCreateView. It is read by onChanged navigation and by the tap
     * listeners.
     */
    private lateinit var networkEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this, viewModelsFactory).get(CustomPageViewModel::class.java)
        // Observing with viewLifecycleOwner stops state delivery once the view is destroyed, so
        // onChanged never touches a dead binding.
        viewModel.observeUiState(viewLifecycleOwner, this)

        // With no stored network ID nothing is loaded and the fragment leaves the back stack
        // instead.
        sharedStorageUtils.networkEid?.let {
            networkEid = it
            viewModel.loadCurrentPage(it)
        } ?: findNavController().popBackStack()

        setClickListeners()

        return binding.root
    }

    /**
     * Runs for every emitted state, so the body and title are re-set each time. The one-shot
     * fields only trigger side effects when they yield a value.
     */
    override fun onChanged(pageState: PageState) {
        val activity = requireActivity()

        binding.page.setHtml(pageState.body)
        (activity as? AppCompatActivity)?.supportActionBar?.title = pageState.title

        // The value is Unit, so only its presence matters here.
        if (pageState.askForStoragePermission.get(pageState) != null) {
            PermissionUtil.ensureStoragePermission(activity)
        }

        pageState.navigateTo.get(pageState)?.let {
            when (it) {
                is NavigateToImagesScreen -> navigateToSliderScreen(it.position, it.imageUrls, it.imageNames)

                else -> {
                    // toIntent may give null for a target it cannot map, and then nothing is
                    // started.
                    it.toIntent(activity, networkEid)?.let { intent ->
                        activity.startActivityOrInform(intent)
                    }
                }
            }
        }

        pageState.error.get(pageState)?.let {
            ErrorHandler.handleError(activity, it)
        }
    }

    private fun navigateToSliderScreen(
        position: Int,
        imageUrls: List<String>,
        imageNames: List<String>
    ) {
        // Opens the fullscreen gallery at the tapped image's index within the page's image list.
        val intent = FullscreenImageActivity.getStartIntent(
            requireContext(),
            position,
            imageUrls,
            imageNames
        )
        startActivity(intent)
    }

    private fun setClickListeners() {
        // Click on links
        binding.page.setLinkTapEnabled(true)
        binding.page.setOnVideoTappedListener(object : AztecText.OnVideoTappedListener {
            override fun onVideoTapped(attrs: AztecAttributes) {
                // Takes the last non-empty path segment, so "a/b/clip.mp4/" gives "clip.mp4". A
                // source with no non-empty segment makes last throw.
                val filename = attrs.getSrcUrl().split("/").last { it.isNotEmpty() }
                val context = requireContext()
                val intent = VideoActivity.getStartIntentForVideo(context, attrs.getSrcUrl(), filename)
                context.startActivityOrInform(intent)
            }
        })
        binding.page.setOnImageTappedListener(object : AztecText.OnImageTappedListener {
            override fun onImageTapped(attrs: AztecAttributes, naturalWidth: Int, naturalHeight: Int) {
                // Click on photos
                viewModel.onImageClicked(networkEid, pageEid, attrs.getSrcUrl())
            }
        })
        binding.page.setOnLinkTappedListener(object : AztecText.OnLinkTappedListener {
            override fun onLinkTapped(widget: View, url: String) {
                viewModel.onLinkClicked(networkEid, url)
            }
        })
    }
}
