/*
 * Shows the settings "about" screen: a version label, a support link, an optional new-features
 * entry and, in development builds, a block of diagnostic text. Injection happens in onAttach, and
 * onViewCreated then wires the click handlers and two Rx subscriptions, which are cleared in
 * onDestroyView. The active-network stream keeps supportUrl up to date, and the support click
 * reads it later. The host activity serves as the listener if it implements SettingsAboutListener,
 * and as the owner of a shared view model if it implements BridgeViewModel.
 */
package com.vallelix.feature.settings

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.vallelix.Environment
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.storage.repository.UserRepository
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabState
import com.vallelix.util.Logger
import com.vallelix.util.NavigationUtils
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import nl.vallelix.candid.R
import nl.vallelix.vallelix.BuildConfig
import nl.vallelix.vallelix.databinding.FragmentSettingsAboutBinding

class SettingsAboutFragment : Fragment() {

    /**
     * Found by a safe cast of the host in onAttach, so a host that doesn't implement it makes the
     * new-features click do nothing.
     */
    interface SettingsAboutListener {

        fun openNewFeaturesScreen()
    }

    private val binding: FragmentSettingsAboutBinding by ViewBindingDelegate(FragmentSettingsAboutBinding::inflate)

    @Inject lateinit var networkRepository: NetworkRepositoryRx
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var environment: Environment
    @Inject lateinit var localFeatureToggleRepository: LocalFeatureToggleRepository
    @Inject lateinit var featureToggleRepository: FeatureToggleRepository
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val disposables = CompositeDisposable()
    /**
     * Holds the latest customSupportUrl from the active network and stays null until the first
     * emission.
     */
    private var supportUrl: String? = null
    private var listener: SettingsAboutListener? = null
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    override fun onAttach(context: Context) {
        // Runs before super.onAttach so the injected fields are ready for every later lifecycle
        // callback.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)

        listener = context as? SettingsAboutListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the configuration update at the end of this method, otherwise
        // fragmentBridgeViewModel is still null and that update is skipped.
        initViewModel()

        binding.versionLayout.setOnLongClickListener {
            Toast.makeText(
                view.context,
                "v350",
                Toast.LENGTH_SHORT
            ).show()
            true
        }

        // retry resubscribes after every error that doOnError has reported, so the stream keeps
        // running and errors never reach subscribe.
        disposables += networkRepository.observeActiveNetwork()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { supportUrl = it.customSupportUrl }
            .doOnError { ErrorHandler.handleError(requireActivity(), it) }
            .retry()
            .subscribe()

        // If supportUrl is null or empty, for example "", the string resource URL is launched
        // instead.
        binding.supportLabel.setOnClickListener {
            NavigationUtils.launchExternalUri(
                view.context,
                if (supportUrl.isNullOrEmpty()) getString(R.string.CONTACT_SUPPORT_URL) else supportUrl
            )
        }

        binding.newFeaturesLabel.setOnClickListener {
            listener?.openNewFeaturesScreen()
        }

        // The label and its divider follow the same flag. An error is logged as a warning with
        // FULL_TAG and ends this subscription, because this stream has no retry.
        disposables += featureToggleRepository.observeCombinedToggles()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                binding.newFeaturesLabel.setVisible(it.isFeatureAnnouncementEnabled)
                binding.newFeaturesDivider.root.setVisible(it.isFeatureAnnouncementEnabled)
            }, { t -> Logger.reportWarning(FULL_TAG, throwable = t) })

        // Development builds overwrite this text in setDevBuildInfo just below.
        binding.versionNameLabel.text = "8.10.10"

        if (environment.isDevelopmentBuild()) {
            setDevBuildInfo(binding.versionNameLabel)
        }

        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.aboutScreen, activityConfiguration)
    }

    override fun onDestroyView() {
        // clear disposes the current subscriptions but keeps the container usable if the view is
        // created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * Blocks the calling thread until the API version arrives and until the network stream emits
     * its first value. A null currentUser shows as "null" in the user lines, the empty strings
     * become blank separator lines, and the ABI list is printed as a single line through its
     * toString.
     */
    private fun setDevBuildInfo(view: TextView) {
        TextViewCompat.setTextAppearance(view, R.style.SettingsItem_Aligned_Subitem_DevInfo)

        val apiVersion = localFeatureToggleRepository.getApiVersion().blockingGet()
        val network = networkRepository.observeActiveNetwork().blockingFirst()
        val currentUser = userRepository.currentUser

        view.text = listOf(
            "Version:  8.10.10",
            "Ver code: 350",
            "API ver:  $apiVersion",
            "DB ver:   ${BuildConfig.DATABASE_VERSION}",
            "",
            "Env name: ${environment.name}",
            "Env type: ${environment.type.name}",
            "",
            "Network:  ${network.name}",
            "Net eid:  ${network.eid}",
            "User:     ${currentUser?.fullName}",
            "User eid: ${currentUser?.eid}",
            "Pr email: ${currentUser?.primaryEmail}",
            "",
            "Flavor:   candid",
            "Debug:    false",
            "App id:   nl.vallelix.candid",
            "WLA id:   ${environment.whiteLabelAppId.trimUrl()}",
            "",
            "Auth:     ${environment.authBaseUrl.trimUrl()}",
            "API:      ${environment.apiBaseUrl.trimUrl()}",
            "Emitter:  ${environment.emitterUrl.trimUrl()}",
            "",
            "Supported ABIs:",
            Build.SUPPORTED_ABIS.toList()
        ).joinToString(separator = "\n")
    }

    private fun String.trimUrl() = removePrefix("https://").removeSuffix("/")

    /**
     * The provider is scoped to the activity, so the bridge model is shared with the host. It is
     * only fetched when the host is a BridgeViewModel, and otherwise the field stays null.
     */
    private fun initViewModel() {
        val parentActivity = requireActivity()
        val viewModelProvider = ViewModelProvider(parentActivity, viewModelsFactory)
        if (parentActivity is BridgeViewModel) {
            fragmentBridgeViewModel = viewModelProvider.get(FragmentBridgeViewModel::class.java)
        }
    }

    /**
     * Each read builds a new configuration. getString needs the fragment to be attached.
     */
    private val activityConfiguration: ActivityConfiguration
        get() {
            return ActivityConfiguration(
                titleFragment = getString(R.string.SETTINGS_ABOUT_TITLE),
                elevation = 4f,
                fabState = FabState.NONE,
                showBottomNav = true
            )
        }

    companion object {
        /**
         * Exposes FULL_TAG to Java as a static field rather than through a getter on the
         * companion.
         */
        @JvmField
        val FULL_TAG: String = SettingsAboutFragment::class.java.name
    }
}
