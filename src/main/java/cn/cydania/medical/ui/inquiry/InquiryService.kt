package cn.cydania.medical.ui.inquiry

import kotlinx.coroutines.flow.Flow

/**
 * 流式问诊服务。
 *
 * @param request 问诊请求。
 * @return 流式文本片段。
 */
fun interface InquiryService {
    /**
     * As a fun interface, a lambda taking the request can implement this.
     */
    fun stream(request: InquiryRequest): Flow<String>
}
