package com.vallelix.ui.fragments

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.usecase.SendMessageUseCase
import com.vallelix.usecase.UpdateComposeMessageBodyUseCase
import com.vallelix.usecase.comments.InitComposeCommentsUseCaseRx
import com.vallelix.util.argument
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.FragmentComposeCommentBinding

/**
 * A one-line comment composer for a parent message. Each send opens (or reuses) the parent's
 * comment draft in ComposeRepository, stores the typed text as its body and sends it; the text is
 * cleared once the comment is sent and kept when sending fails.
 */
class ComposeCommentFragment : Fragment() {
    @Inject lateinit var composeRepository: ComposeRepository
    @Inject lateinit var initComposeCommentsUseCase: InitComposeCommentsUseCaseRx
    @Inject lateinit var updateComposeMessageBodyUseCase: UpdateComposeMessageBodyUseCase
    @Inject lateinit var sendMessageUseCase: SendMessageUseCase

    /**
     * The binding is valid only between onCreateView and onDestroyView; every callback that
     * touches it is cleared in onDestroyView.
     */
    private val binding by ViewBindingDelegate(FragmentComposeCommentBinding::inflate)
    private var networkEid: String by argument()
    private var parentEid: String by argument()
    private var shouldFocus: Boolean by argument()
    /**
     * Cleared rather than disposed in onDestroyView, so it stays usable when the view is created
     * again.
     */
    private val disposables = CompositeDisposable()

    /** One draft per parent; SendMessageUseCase deletes it once sent. */
    private val draftEid get() = "comment-draft-$parentEid"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injected in onCreate so the use cases are set before onViewCreated and send() read them.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hint names what is commented on; a parent not stored yet leaves the default hint.
        disposables.add(
            initComposeCommentsUseCase.execute(parentEid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ binding.commentEditText.hint = it.composeTitle }, ::showError)
        )
        binding.sendButton.setOnClickListener { send() }
        if (shouldFocus) {
            binding.commentEditText.requestFocus()
        }
    }

    override fun onDestroyView() {
        // Cancels a pending hint load or send, so their callbacks never reach a destroyed view's
        // binding.
        disposables.clear()
        super.onDestroyView()
    }

    private fun send() {
        // A copy, so the text and its mention spans are read off the main thread safely.
        val text = SpannableString(binding.commentEditText.text ?: return)
        // Whitespace-only text is not sent, and the button stays enabled.
        if (text.isBlank()) return
        // Disabled for the whole send so a second tap cannot send the same draft twice; both
        // outcomes enable it again.
        binding.sendButton.isEnabled = false
        // The order is required: the draft must exist before its body is stored, and the body
        // before it is sent.
        disposables.add(
            openDraft()
                .andThen(updateComposeMessageBodyUseCase.execute(draftEid, text))
                .andThen(sendMessageUseCase.execute(networkEid, draftEid, isEdit = false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    binding.sendButton.isEnabled = true
                    binding.commentEditText.text = null
                }, {
                    binding.sendButton.isEnabled = true
                    showError(it)
                })
        )
    }

    /** Opens the draft as a comment whose recipient is the parent (sent as the comment's parent eid). */
    private fun openDraft(): Completable =
        composeRepository.observeById(draftEid, MessageModel.Type.COMMENT, parentEid, null)
            .firstElement()
            .ignoreElement()
            .andThen(Completable.fromAction {
                // Runs after the first stored draft is seen; firstElement lets the chain go on
                // although the observation itself would not end.
                composeRepository.saveRecipient(draftEid, RecipientModel(parentEid, RecipientModel.Type.GROUP, null, null))
            })

    private fun showError(throwable: Throwable) = ErrorHandler.handleError(requireActivity(), throwable)

    companion object {
        // All three arguments must be set here, because onViewCreated and send() read them.
        fun newCommentInstance(networkEid: String, parentEid: String, shouldFocus: Boolean): Fragment =
            ComposeCommentFragment().apply {
                this.networkEid = networkEid
                this.parentEid = parentEid
                this.shouldFocus = shouldFocus
            }
    }
}
