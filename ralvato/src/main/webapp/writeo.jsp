<%@ page pageEncoding="UTF-8" %><%-- 「お久」の書き込みも同じフォームです. --%><jsp:forward page="write.jsp"/>
